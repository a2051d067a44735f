package da

import j9.BuildInfo

/**
 * The temperature shown in the status bar through the ongoing notification.
 */
object TemperatureNotification {
    @JvmStatic
    fun isSupported(): Boolean = BuildInfo.hasOngoingNotification()

    val settings = Settings()

    class Settings {
        private var enabled = false

        fun isEnabled(): Boolean = enabled

        fun setEnabled(value: Boolean) {
            enabled = value
        }
    }
}
