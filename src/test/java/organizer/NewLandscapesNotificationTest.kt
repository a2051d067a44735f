package organizer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.location.LocationId
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.Device
import testutil.startStandInServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/**
 * A new landscape near home in a new showcase version posts the "new landscapes"
 * notification, and its intent opens the organizer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class NewLandscapesNotificationTest {
    private lateinit var http: HttpServer

    @After
    fun tearDown() {
        http.stop(0)
    }

    @Test
    fun newLandscapeNearHomeIsNotifiedAndOpensTheOrganizer() {
        val app = RuntimeEnvironment.getApplication()
        val data = File(app.cacheDir, "landscapes.csv")
        File("stubs/server/landscapes.csv").copyTo(data, overwrite = true)
        http = startStandInServers(data)
        val device = Device(app, 48.85, 2.35)
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        device.runUntil { LocationId.findInfo(YoModel.locationManager.homeId)?.getRecord()?.getLandscapes() != null }

        // The new showcase version has a landscape near Paris. The device is carried 1 km (past the
        // monitor's 500 m), so the geolocation's worker downloads home again: the new landscape is
        // known, not yet notified. The monitor's fixes come up to a minute apart, and one that finds the
        // device where its place was found cancels a download still running, so the app starts each.
        data.appendText("Seaside,202,Paris roofs,1,gn:2988507\n")
        device.moveTo(48.86, 2.35)
        device.runUntil(90.0) { LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId("202"))?.isNotified == false }
        // The next update of home (carried back) posts the notification.
        device.moveTo(48.85, 2.35)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        device.runUntil(90.0) { notifications.getNotification(31) != null }
        val notification = notifications.getNotification(31)
        assertEquals("landscapes", notification.channelId)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("yo.activity.ACTION_NEW_LANDSCAPES", intent.action)

        controller.newIntent(intent)
        val main = controller.get().mainFragment!!
        device.runUntil { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) is LandscapeOrganizerFragment }
    }
}
