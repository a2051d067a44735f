package yo.host.service

import android.app.NotificationManager
import android.content.Context
import app.core.GlCallback
import app.tasks.Host
import com.sun.net.httpserver.HttpServer
import ongoing.OngoingOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.Device
import testutil.startStandInServers
import yo.host.YoWindowApplication

/**
 * The ongoing notification: with its switch on, the home's place and temperature show in the
 * status bar once the home's weather is downloaded; switched off, the notification is gone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OngoingNotificationTest {
    private lateinit var http: HttpServer

    @After
    fun tearDown() {
        http.stop(0)
    }

    @Test
    fun theHomesWeatherShowsUntilTheSwitchGoesOff() {
        val app = RuntimeEnvironment.getApplication()
        http = startStandInServers()
        val device = Device(app, 51.75, -1.26)
        var ready = false
        Host.load(GlCallback { ready = true })
        device.runUntil { ready && Host.ongoingServiceController!!.isStarted }

        // Android creates the service the controller started; it goes to the foreground.
        val intent = shadowOf(app).nextStartedService
        assertEquals(OngoingNotificationService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(OngoingNotificationService::class.java, intent).create().startCommand(0, 1)

        // The home's weather download work (WeatherDownloadWorksController's) refreshes it.
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        device.runUntil { shadowOf(manager).getNotification(30)?.let { shadowOf(it).contentText.isNotEmpty() } == true }
        val notification = shadowOf(shadowOf(manager).getNotification(30))
        assertEquals("Oxford", notification.contentTitle.toString())
        assertTrue(notification.contentText.toString().matches(Regex("-?\\d+°C")))

        OngoingOptions.setEnabled(false)
        assertEquals(OngoingNotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertNull(shadowOf(manager).getNotification(30))
    }
}
