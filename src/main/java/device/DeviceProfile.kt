package device

import platform.Platform

/**
 * The device's form factor as the main screen sees it; ready once the main screen is laid out.
 */
object DeviceProfile {
    val isTv: Boolean
        get() = Platform.isTv

    val isPhone: Boolean
        get() = DeviceInfo.isPhone()

    val isTablet: Boolean
        get() = DeviceInfo.isTablet()

    var isReady = false
        private set

    @JvmStatic
    fun setReady(value: Boolean) {
        isReady = value
    }
}
