package app.settings

import androidx.core.app.NotificationManagerCompat
import app.core.AppContext

/**
 * Whether the app may post notifications (the user has not switched them off).
 */
object NotificationSupport {
    @JvmStatic
    fun isEnabled(): Boolean = NotificationManagerCompat.from(AppContext.getContext()).areNotificationsEnabled()
}
