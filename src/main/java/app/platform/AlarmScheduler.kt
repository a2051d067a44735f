package app.platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

/**
 * Sets the app's alarms on the device clock.
 */
object AlarmScheduler {
    @JvmStatic
    fun scheduleAt(context: Context, timeMs: Long, intent: PendingIntent) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.set(AlarmManager.RTC_WAKEUP, timeMs, intent)
    }
}
