/*
 * Opens the TV activity for Vienna while the servers are down, and waits for the location load
 * fragment to show the network error. It then starts the servers and clicks the fragment's retry
 * button. The load fragment and the TvFragment are looked up from the fragment manager on each
 * call, since they come and go as the load moves on. Once the TV window is initialised, the load
 * fragment must be gone, Vienna must be the selected location, and the landscape must be the
 * village or the classic one.
 */
package yo.tv

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.Device
import testutil.startStandInServers
import ui.LocationInfoLoadFragment
import yo.app.R
import yo.core.options.AppPrefs
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TvScreenTest {
    /** Vienna is not among the first run's locations, so its info is loaded from the server. */
    @Test
    fun aFailedLocationLoadShowsTheNetworkErrorAndRetryOpensTheVillageThere() {
        val app = RuntimeEnvironment.getApplication()
        // The servers are down: the app's root domain points at a closed port.
        startStandInServers().stop(0)
        AppPrefs.setLocationOnboardingSeen(true)
        val device = Device(app, 48.85, 2.35)
        val intent = Intent(app, TvActivity::class.java).putExtra("locationId", VIENNA)
        val activity = Robolectric.buildActivity(TvActivity::class.java, intent).setup().get()
        val fragments = activity.supportFragmentManager
        val load = { fragments.fragments.filterIsInstance<LocationInfoLoadFragment>().firstOrNull() }
        val message = { load()?.view?.findViewById<TextView>(androidx.leanback.R.id.message)?.text?.toString() }
        // The text comes from leanback's message view inside the load fragment, so the check
        // relies on that layout id.
        device.runUntil { message() == "Network error" }

        // The servers start again only after the error shows, so only the retry can reach them.
        val http = startStandInServers()
        try {
            load()!!.requireView().findViewById<Button>(androidx.leanback.R.id.button)!!.performClick()
            val tv = { fragments.fragments.filterIsInstance<TvFragment>().firstOrNull() }
            device.runUntil(60.0) { tv()?.win?.isInitialized == true }
            assertEquals(null, load())
            val win = tv()!!.win
            assertEquals(VIENNA, win.getSceneState().location.getSelectedId())
            // Either of the two native landscape ids passes.
            assertTrue(win.glView.landscapeHost.landscape.info?.id in setOf(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, NativeLandscapeIds.ID_LANDSCAPE_CLASSIC))
        } finally {
            // Stops the servers even when an assert above fails.
            http.stop(0)
        }
    }

    companion object {
        private const val VIENNA = "gn:2761369"
    }
}
