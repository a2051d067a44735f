/*
 * Runs MainActivity under Robolectric with the app's own Application class and local HTTP servers.
 * It first launches the activity with the view-alarm action, then sends the triggered action to
 * the same running activity.
 */
package app.main

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import yo.host.ui.alarm.AlarmListActivity

/**
 * The alarm clock's intents to the main screen: the alarm-view intent opens the alarm list, the
 * alarm-triggered intent shows the main screen over the lock screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AlarmIntentTest {
    private lateinit var http: HttpServer

    @After
    fun tearDown() {
        http.stop(0)
    }

    @Test
    fun alarmViewOpensTheListAndAlarmTriggeredEntersLockScreenMode() {
        val app = RuntimeEnvironment.getApplication()
        http = startStandInServers()
        // Device is created with a latitude and longitude, and runUntil advances it until the
        // condition holds.
        val device = Device(app, 48.85, 2.35)

        val view = Intent(app, MainActivity::class.java).setAction("com.trigg.alarmclock.ACTION_VIEW_ALARM")
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, view).setup()
        // The started activity is checked only after the main fragment reports that the app is
        // ready.
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        // nextStartedActivity takes the next start request recorded by the shadow application.
        assertEquals(AlarmListActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The view action alone leaves lock screen mode off.
        assertFalse(controller.get().isLockScreenMode())

        // newIntent delivers the triggered action to the existing activity, and lock screen mode
        // is checked straight afterwards.
        controller.newIntent(Intent(app, MainActivity::class.java).setAction("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"))
        assertTrue(controller.get().isLockScreenMode())
    }
}
