// Stand-in for the exit interstitial ad (an ad network's full-screen ad shown when the user
// leaves the app), which cannot run here: openDialog shows no ad and leaves the app at once.
package yo.app.view.ads

import app.main.MainFragment
import yo.activity.MainActivity

class ExitAdController(private val fragment: MainFragment) {
    fun start() {
    }

    fun openDialog() {
        (fragment.requireActivity() as MainActivity).exitApp()
    }

    fun dispose() {
    }
}
