package device

import android.content.res.Resources
import android.os.Build
import app.core.DebugFlags

/**
 * The device's maker and model, as the system reports them, and its size class (a tablet's
 * smallest side is at least 600 dp).
 */
object DeviceInfo {
    val manufacturer: String get() = Build.MANUFACTURER
    val model: String get() = Build.MODEL

    @JvmStatic
    fun isTablet(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isPhone(): Boolean = !isTablet()

    @JvmStatic
    fun isDebugMode(): Boolean = DebugFlags.isDebug
}
