package rain.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.widget.Button
import androidx.work.WorkInfo
import androidx.work.WorkManager
import location.onboarding.ConfirmationFragment
import location.onboarding.FirstStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import testutil.StandInServers
import yo.app.R
import yo.core.options.Options
import yo.notification.rain.CheckAlarmReceiver
import java.io.File
import java.time.Instant
import java.time.ZoneOffset

/**
 * The morning rain warning, as the app schedules it: Host starts the rain controller, whose alarm
 * runs the "rain_check" work (the home's weather downloaded, then the check). A home with rain in
 * every hour of its forecast gets the notification; a dry one ([DryHomeRainNotificationTest]) none.
 */
open class RainNotificationTest : FirstStart() {
    /** The home's rain chance, %, in every hour. */
    open val rainChance = 100

    @Test
    fun scheduledRainCheckPostsTheNotificationForRain() {
        // Every place is at 9 in the morning now, and rains at the chance given.
        val hour = Instant.now().atZone(ZoneOffset.UTC).hour
        val zone = Math.floorMod(9 - hour, 24).let { if (it > 14) it - 24 else it }
        val places = File.createTempFile("places", ".csv")
        places.writeText(File("stubs/server/places.csv").readLines().joinToString("\n") { line ->
            if (line.startsWith("#")) line else line.split(',').toMutableList().also { it[6] = "$zone:00" }.joinToString(",")
        })
        val data = File.createTempFile("weather", ".csv")
        data.writeText(File("stubs/server/weather.csv").readLines().joinToString("\n") { line ->
            if (line.startsWith("#")) line else line.split(',').toMutableList().also { it[5] = "$rainChance" }.joinToString(",")
        })
        servers.http.stop(0)
        servers = StandInServers(weatherData = data, places = places)
        // The user takes the offered IP place (Edinburgh) as the home.
        startAndAnswerPermission(granted = false)
        device.runUntil { activity.currentFragment is ConfirmationFragment }
        activity.findViewById<Button>(R.id.right_button).performClick()
        runUntilMainScreen()
        val app = RuntimeEnvironment.getApplication()
        // The last check was yesterday's.
        Options.instance.setLastRainCheck(System.currentTimeMillis() - 24 * 3600_000L)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val isCheck = { a: ShadowAlarmManager.ScheduledAlarm -> shadowOf(a.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }
        device.runUntil { alarms.scheduledAlarms.any(isCheck) }
        alarms.fireAlarm(alarms.scheduledAlarms.first(isCheck))

        val works = WorkManager.getInstance(app)
        device.runUntil(30.0) {
            val infos = works.getWorkInfosForUniqueWork("rain_check").get()
            infos.size == 2 && infos.all { it.state == WorkInfo.State.SUCCEEDED }
        }
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(32)
        if (rainChance == 0) {
            assertNull(notification)
            return
        }
        assertEquals("warnings", notification.channelId)
        assertTrue(shadowOf(notification).contentTitle.toString().startsWith("Rain expected"))
    }
}

/** The dry home: the scheduled check finds no rain and posts nothing. */
class DryHomeRainNotificationTest : RainNotificationTest() {
    override val rainChance = 0
}
