package app.main

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import testutil.runMainUntil
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Issue #5: the main screen through the launcher activity, as the app joins it.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java))
        controller.setup()
        runMainUntil { controller.get().currentFragment?.isAppReady() == true }
        return controller
    }

    private fun fragment(controller: ActivityController<MainActivity>): MainFragment = controller.get().currentFragment!!

    private fun landscapeId(fragment: MainFragment): String? = fragment.win.glView.landscapeHost.landscape.info?.id

    @Test
    fun mainScreenShowsTheVillageAtHome() {
        val controller = launch()
        val fragment = fragment(controller)
        val locationManager = YoModel.locationManager
        assertEquals(locationManager.resolveId("#home"), locationManager.resolveId(locationManager.selectedLocationId))
        assertTrue(landscapeId(fragment) in setOf(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, NativeLandscapeIds.ID_LANDSCAPE_CLASSIC))
        // The first frame hides the splash.
        val splash = controller.get().findViewById<View>(R.id.splash_view)
        runMainUntil { splash.visibility == View.GONE }
    }

    @Test
    fun secondStartOpensTheSameLocationAndLandscape() {
        val first = launch()
        val locationId = YoModel.locationManager.selectedLocationId
        val landscapeId = landscapeId(fragment(first))
        first.pause().stop().destroy()

        val second = launch()
        assertEquals(locationId, YoModel.locationManager.selectedLocationId)
        assertEquals(landscapeId, landscapeId(fragment(second)))
    }

    @Test
    fun intentWithLocationIdOpensThatLocation() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java).putExtra("locationId", TOKYO)
        launch(intent)
        runMainUntil { YoModel.locationManager.selectedLocationId == TOKYO }
    }

    @Test
    fun backLeavesTheApp() {
        val controller = launch()
        @Suppress("DEPRECATION")
        controller.get().onBackPressed()
        runMainUntil { controller.get().isFinishing }
    }

    companion object {
        private const val TOKYO = "gn:1850147"
    }
}
