package forecast

/**
 * Whether the forecast is kept up to date in the background for the ongoing notification.
 */
object ForecastOptions {
    private var enabled = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
