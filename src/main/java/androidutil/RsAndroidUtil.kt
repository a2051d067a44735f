/*
 * Stateless Android queries and helpers for the main screen. They cover the device kind (TV, key
 * navigation), installed packages and notification state. They also parse query strings and build
 * the location settings intent.
 */
package androidutil

import android.app.Activity
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Android helpers of the main screen.
 */
object RsAndroidUtil {
    @JvmStatic
    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        // getPackageInfo throws NameNotFoundException for a package not on the device, so getting
        // past it means the package is installed.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * The query's parameters by name; a name without a value maps to null.
     */
    @JvmStatic
    fun parseQuery(query: String?): Map<String, String?> {
        val map = LinkedHashMap<String, String?>()
        // A null or empty query yields an empty map.
        if (query.isNullOrEmpty()) return map
        for (part in query.split("&")) {
            if (part.isEmpty()) continue
            // The part is split at the first '=' only, so "a=1=2&b&c%20d=x" gives a→"1=2", b→null
            // and "c d"→"x". A repeated name keeps its last value.
            val index = part.indexOf('=')
            if (index == -1) {
                map[Uri.decode(part)] = null
            } else {
                map[Uri.decode(part.substring(0, index))] = Uri.decode(part.substring(index + 1))
            }
        }
        return map
    }

    @JvmStatic
    fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean {
        // Notification channels exist only from API 26, so below it the app-wide notification
        // switch decides.
        if (Build.VERSION.SDK_INT < 26) return areNotificationsEnabled(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel that was never created counts as disabled; otherwise only a blocked channel
        // (IMPORTANCE_NONE) does.
        val channel = manager.getNotificationChannel(channelId) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * A device navigated by keys (a d-pad or keyboard) rather than touch.
     */
    @JvmStatic
    fun hasKeyNavigation(): Boolean {
        // Reads the system configuration, not an activity's.
        val configuration = android.content.res.Resources.getSystem().configuration
        return configuration.navigation == Configuration.NAVIGATION_DPAD ||
            configuration.navigation == Configuration.NAVIGATION_TRACKBALL
    }

    @JvmStatic
    fun createLocationSettingsIntent(activity: Activity): Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

    @JvmStatic
    fun assertTrue(condition: Boolean, message: String) {
        // check throws an IllegalStateException carrying the message when the condition is false.
        check(condition) { message }
    }
}
