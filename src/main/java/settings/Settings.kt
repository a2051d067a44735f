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

    /**
     * Whether sharing offers a square screenshot ("squareScreenshot", on unless set to "false").
     */
    @JvmStatic
    fun supportsSquareScreenshot(): Boolean = AppSettings.getString("squareScreenshot") != "false"
}
