package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.ServiceCompat
import app.tasks.Host
import rs.core.log
import sh.StatusNotifier

/**
 * The foreground service behind the ongoing notification: while it runs, the status notifier's
 * notification (the home's place and temperature) stays in the status bar. debug turns on its log.
 */
class OngoingNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (debug) log("OngoingNotificationService.onStartCommand()")
        val notifier = Host.statusNotifier ?: StatusNotifier()
        startForeground(StatusNotifier.NOTIFICATION_ID, notifier.createNotification(this))
        return START_STICKY
    }

    override fun onDestroy() {
        if (debug) log("OngoingNotificationService.onDestroy()")
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        @JvmField
        var debug = false

        var isDebug: Boolean
            get() = debug
            set(value) {
                debug = value
            }
    }
}
