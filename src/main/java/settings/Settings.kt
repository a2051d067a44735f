package settings

import platform.AppSettings

/**
 * The user's choices about the device that the app keeps in its settings store.
 */
object Settings {
    /**
     * Whether the home landscape follows the user's location ("useLocation", off unless set).
     */
    @JvmStatic
    fun isUseLocation(): Boolean = AppSettings.getString("useLocation") == "true"
}
