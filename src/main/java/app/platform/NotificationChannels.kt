/*
 * Creates a notification channel once for each id on Android 8 and later.
 */
package app.platform

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Creates the notification channels the app posts to (Android 8 and later need them).
 */
object NotificationChannels {
    @JvmStatic
    fun ensureChannel(context: Context, id: String, name: String, description: String, importance: Int) {
        // Before Android 8 there are no channels, so nothing is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so a changed name, description or importance here
        // does not reach it.
        if (manager.getNotificationChannel(id) != null) return
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        manager.createNotificationChannel(channel)
    }
}
