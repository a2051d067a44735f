package yo.tv

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.Device
import testutil.startStandInServers
import yo.core.options.AppPrefs
import yo.host.YoWindowApplication

/**
 * TvScreenTest's screen, recreated (a configuration change) while its location loads. The app's
 * singletons allow one started app per class, hence a class of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class TvScreenRecreateTest {
    @Test
    fun aScreenRecreatedWhileTheLocationLoadsStillOpensTheVillage() {
        val app = RuntimeEnvironment.getApplication()
        val http = startStandInServers()
        try {
            AppPrefs.setLocationOnboardingSeen(true)
            val device = Device(app, 48.85, 2.35)
            val intent = Intent(app, TvActivity::class.java).putExtra("locationId", VIENNA)
            val controller = Robolectric.buildActivity(TvActivity::class.java, intent).setup()
            controller.recreate()
            // Looked up again on each call, since recreate replaces the activity and with it the
            // fragment manager and its fragments.
            val tv = { controller.get().supportFragmentManager.fragments.filterIsInstance<TvFragment>().firstOrNull() }
            device.runUntil(60.0) { tv()?.win?.isInitialized == true }
            assertEquals(VIENNA, tv()!!.win.getSceneState().location.getSelectedId())
        } finally {
            // Runs even when the wait or the assert fails.
            http.stop(0)
        }
    }

    companion object {
        private const val VIENNA = "gn:2761369"
    }
}
