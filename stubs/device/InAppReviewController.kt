// Stand-in for the store's in-app review service (Google Play / RuStore review flow), which
// cannot run here: there is no review flow, so launch() goes straight to the fallback (the
// store's rating page).
package device

import android.app.Activity

class InAppReviewController {
    fun launch(activity: Activity, fallback: () -> Unit) {
        fallback()
    }
}
