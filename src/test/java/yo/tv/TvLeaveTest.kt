package yo.tv

import android.content.Intent
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.Device
import testutil.startStandInServers
import ui.LocationInfoLoadFragment
import yo.core.options.AppPrefs
import yo.host.YoWindowApplication

/**
 * Home pressed on the TV screen while its location has not loaded (the network error shows): the
 * screen stops, and the load closes without a crash.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TvLeaveTest {
    @Test
    fun leavingTheScreenBeforeTheLocationLoadsClosesTheLoadWithoutACrash() {
        val app = RuntimeEnvironment.getApplication()
        // The servers are down: the app's root domain points at a closed port.
        startStandInServers().stop(0)
        AppPrefs.setLocationOnboardingSeen(true)
        val device = Device(app, 48.85, 2.35)
        val intent = Intent(app, TvActivity::class.java).putExtra("locationId", VIENNA)
        val controller = Robolectric.buildActivity(TvActivity::class.java, intent).setup()
        val fragments = controller.get().supportFragmentManager
        val load = { fragments.fragments.filterIsInstance<LocationInfoLoadFragment>().firstOrNull() }
        device.runUntil { load()?.view?.findViewById<TextView>(androidx.leanback.R.id.message)?.text?.toString() == "Network error" }

        controller.pause().stop()
        device.runUntil { load() == null }
    }

    companion object {
        /** Vienna is not among the first run's locations, so its info is loaded from the server. */
        private const val VIENNA = "gn:2761369"
    }
}
