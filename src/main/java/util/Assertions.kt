package util

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager

object Assertions {
    /** Two location ids name the same place (case aside); null names none. */
    @JvmStatic
    fun equalIds(a: String?, b: String?): Boolean = a != null && a.equals(b, ignoreCase = true)

    /** The device's clock app (its alarms). */
    @JvmStatic
    fun getClockIntent(): android.content.Intent = android.content.Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)

    @JvmStatic
    fun canResolve(context: Context, intent: android.content.Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    /**
     * Firebase token failures are not reported when set.
     */
    @JvmField
    var suppressFirebaseErrors = false

    /**
     * Background weather works are enqueued only when set.
     */
    @JvmField
    var enabled = true

    val isEnabled: Boolean
        get() = enabled

    /**
     * An activity of the app is in the foreground.
     */
    @JvmStatic
    fun isActivityActive(context: Context): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return power.isInteractive
    }

    /**
     * The JVM runs with assertions on (-ea), as in development and test runs.
     */
    @JvmStatic
    /**
     * Density-independent pixels in the screen's pixels.
     */
    fun dpToPx(dp: Int): Int = Math.round(dp * android.content.res.Resources.getSystem().displayMetrics.density)

    fun areAssertionsEnabled(): Boolean = Assertions::class.java.desiredAssertionStatus()

    /**
     * Notification groups came with Android 7 (API 24).
     */
    @JvmStatic
    fun isGroupingSupported(): Boolean = android.os.Build.VERSION.SDK_INT >= 24

    @JvmStatic
    fun suppressFirebaseErrors(): Boolean = suppressFirebaseErrors

    /**
     * The device has location services (a location provider the app can ask).
     */
    @JvmStatic
    fun isLocationAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION)

    /**
     * Runtime permissions can be asked for (Android 6 and later).
     */
    @JvmStatic
    val canRequestPermissions: Boolean
        get() = android.os.Build.VERSION.SDK_INT >= 23

    @JvmStatic
    fun isTv(context: Context): Boolean =
        context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * A screen of standard definition (below hdpi).
     */
    @JvmStatic
    fun isSd(context: Context): Boolean =
        context.resources.displayMetrics.densityDpi < android.util.DisplayMetrics.DENSITY_HIGH

    /** Throws IllegalStateException with [message] unless [value] is null. */
    @JvmStatic
    fun assertNull(value: Any?, message: String) = check(value == null) { message }

    fun assertNotNull(value: Any?, message: String) = check(value != null) { message }

    /** Throws IllegalStateException with [message] unless [value] is false. */
    @JvmStatic
    fun assertFalse(value: Boolean, message: String) = check(!value) { message }
}
