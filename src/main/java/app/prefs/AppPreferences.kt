package app.prefs

import platform.AppSettings

/**
 * The user's notification preferences: the notifications' theme ("day", "night" or "default")
 * and the morning rain warning.
 */
object AppPreferences {
    @JvmField
    var theme = "default"

    @JvmField
    val rainFeature = Feature("rainNotification")

    /**
     * A feature the user turns on or off, kept in the app's settings (on until turned off: nothing
     * in the app turns it on).
     */
    class Feature(private val key: String) {
        fun isEnabled(): Boolean = AppSettings.getString(key) != "false"

        fun setEnabled(value: Boolean) {
            AppSettings.setString(key, value.toString())
        }
    }
}
