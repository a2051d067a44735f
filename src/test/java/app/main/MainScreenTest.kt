package app.main

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import testutil.AppTest
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The main screen through the launcher activity, as the app joins it.
 */
class MainScreenTest : AppTest() {
    private fun fragment(controller: ActivityController<MainActivity>): MainFragment = controller.get().mainFragment!!

    private fun locationId(fragment: MainFragment): String? = fragment.win.getSceneState().location.getSelectedId()

    private fun landscapeId(fragment: MainFragment): String? = fragment.win.glView.landscapeHost.landscape.info?.id

    /**
     * One test: the app's Host and model are process-wide and are attached once per process, so
     * the four jobs run in order in one start.
     */
    @Test
    fun mainScreenStartsAgainOpensIntentLocationsAndLeavesOnBack() {
        // The main screen shows the village at home, and the first frame hides the splash.
        val first = launch()
        val locationManager = YoModel.locationManager
        assertEquals(locationManager.resolveId("#home"), locationManager.resolveId(locationId(fragment(first))))
        val landscapeId = landscapeId(fragment(first))
        assertTrue(landscapeId in setOf(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, NativeLandscapeIds.ID_LANDSCAPE_CLASSIC))
        val splash = first.get().findViewById<View>(R.id.splash_view)!!
        device.runUntil { splash.visibility == View.GONE }
        val locationId = locationId(fragment(first))
        first.pause().stop().destroy()

        // Started again, it opens the same location and landscape.
        val second = launch()
        assertEquals(locationId, locationId(fragment(second)))
        assertEquals(landscapeId, landscapeId(fragment(second)))
        second.pause().stop().destroy()

        // An intent with a location id opens that location.
        val app = RuntimeEnvironment.getApplication()
        val third = launch(Intent(app, MainActivity::class.java).putExtra("locationId", TOKYO))
        device.runUntil { locationId(fragment(third)) == TOKYO }

        // Back leaves the app.
        @Suppress("DEPRECATION")
        third.get().onBackPressed()
        device.runUntil { third.get().isFinishing }
    }

    companion object {
        private const val TOKYO = "gn:1850147"
    }
}
