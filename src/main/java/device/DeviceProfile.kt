package device

/**
 * The device's form factor as the main screen judges it; ready once the screen is laid out.
 */
object DeviceProfile {
    @JvmField
    var isTv = false

    @JvmField
    var isPhone = true

    @JvmField
    var isTablet = false

    var isReady = false
        private set

    @JvmStatic
    fun setReady(value: Boolean) {
        isReady = value
    }
}
