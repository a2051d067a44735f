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
     * A feature the user turns on or off, kept in the app's settings (off until turned on).
     */
    class Feature(private val key: String) {
        fun isEnabled(): Boolean = AppSettings.getString(key) == "true"

        fun setEnabled(value: Boolean) {
            AppSettings.setString(key, value.toString())
        }
    }
}
