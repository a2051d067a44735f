package testutil

import android.content.Intent
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.host.YoWindowApplication

/**
 * A test class that starts the app: the stand-in servers and the device (at [latitude],
 * [longitude], the location permission granted if [permitted]) around each test. The location
 * onboarding is left as the app finds it (AppStart marks it seen). Each test class runs in its own
 * JVM, as the app's Host and model are process-wide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
abstract class AppTest(
    private val latitude: Double = 48.85,
    private val longitude: Double = 2.35,
    private val permitted: Boolean = true,
) {
    lateinit var servers: StandInServers
    lateinit var device: Device

    @Before
    fun startServersAndDevice() {
        servers = StandInServers()
        device = Device(RuntimeEnvironment.getApplication(), latitude, longitude, permitted)
    }

    @After
    fun stopServers() {
        servers.http.stop(0)
    }

    /** Starts the launcher activity (with [intent]) and runs until the main screen is ready. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java))
        controller.setup()
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        return controller
    }
}
