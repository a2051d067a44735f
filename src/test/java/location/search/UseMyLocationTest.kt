package location.search

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppStart
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * "use my location" in the search with the device's location off opens the system's
 * location settings (request 20); back from them with location on, the home follows the device
 * and the search closes.
 */
class UseMyLocationTest : AppStart(firstStart = false) {
    @Test
    fun useMyLocationWithLocationOffGoesThroughTheSettings() {
        start()
        runUntilMainScreen()
        val before = landscapePauses()
        val search = openSearch()
        val system = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(system).setLocationEnabled(false)
        activity.findViewById<Button>(R.id.use_my_location).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(20, settings.requestCode)

        shadowOf(system).setLocationEnabled(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        device.runUntil { !search.isAdded }
        assertTrue(YoModel.locationManager.isGeoLocationOn)
        assertEquals(PARIS, YoModel.locationManager.resolveId("#home"))

        // Back from the settings, the landscape's pauses are as before the search.
        assertEquals("the location settings leave the landscape paused", before, landscapePauses())
    }

    /** The pauses the landscape's animator holds, read on the GL thread once the posted work has run. */
    private fun landscapePauses(): Int {
        val host = activity.mainFragment!!.win.glView.landscapeHost
        var pauses = -1
        device.runFor(0.3)
        host.landscape.renderer.runOnGlThread { pauses = host.animator.pauseCount }
        device.runUntil { pauses != -1 }
        return pauses
    }

    companion object {
        private const val PARIS = "gn:2988507"
    }
}
