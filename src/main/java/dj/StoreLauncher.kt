package dj

import android.app.Activity
import yo.lib.mp.model.YoModelHelper

/**
 * Opens the app's page in the store.
 */
object StoreLauncher {
    fun open(activity: Activity) = YoModelHelper.openStoreRatePage(activity)
}
