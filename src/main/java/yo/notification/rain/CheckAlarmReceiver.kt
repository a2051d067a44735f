package yo.notification.rain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.GlCallback
import app.tasks.Host

/**
 * The rain warning's daily alarm: the host is loaded, then the rain controller checks.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Host.load(GlCallback { Host.rainNotificationController.onAutomaticCheckAlarm() })
    }
}
