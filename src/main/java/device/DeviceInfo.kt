package device

import android.os.Build

/**
 * The device's maker and model, as the system reports them.
 */
object DeviceInfo {
    val manufacturer: String get() = Build.MANUFACTURER
    val model: String get() = Build.MODEL
}
