/*
 * Turns on the remote config's "five_star_trick", opens the settings from the main fragment, and
 * hands the main activity result code 10 without ever building the settings screen; the stars
 * dialog that follows is read, its last row clicked, and the activity started on that click is
 * checked.
 */
package app.main

import android.app.AlertDialog
import android.content.Intent
import firebase.FirebaseRemoteConfigService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testutil.AppStart
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

/**
 * With the remote config's "five_star_trick" on, the settings' rate result asks for
 * stars first; five stars go on to the store's rating page.
 */
class RateAppTest : AppStart(false) {
    @Test
    fun fiveStarTrickAsksForStarsThenOpensTheRatingPage() {
        start()
        runUntilMainScreen()
        (YoModel.remoteConfig.service as FirebaseRemoteConfigService).setTestValue("five_star_trick", "true")
        val fragment = activity.mainFragment!!
        fragment.openOptionsActivity()
        val settings = shadowOf(activity).nextStartedActivityForResult
        // Code 10 is what the settings' Rate row answers back, delivered here straight to the main
        // activity.
        shadowOf(activity).receiveResult(settings.intent, 10, null)
        device.runFor(0.2)
        val stars = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(5, stars.adapter.count)
        // Position 4 is the fifth row, five stars; the rating page has started by the time the
        // click returns.
        stars.performItemClick(null, 4, 0)
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(StoreUtil.getProductRatePageUrl(), rate.dataString)
    }
}
