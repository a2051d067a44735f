package settings

import android.Manifest
import android.content.pm.PackageManager
import app.core.AppContext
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

    fun isUseGeoHome(): Boolean = isUseLocation()

    /** The geo-location monitor runs while the home follows the user's location. */
    fun isGeoLocationMonitorEnabled(): Boolean = isUseLocation()

    fun isEnabled(): Boolean = isLocationAllowed()

    /**
     * The user has let the app use the device's location (coarse or fine).
     */
    @JvmStatic
    fun isLocationAllowed(): Boolean {
        val context = AppContext.getContext()
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Whether sharing offers a square screenshot ("squareScreenshot", on unless set to "false").
     */
    @JvmStatic
    fun supportsSquareScreenshot(): Boolean = AppSettings.getString("squareScreenshot") != "false"

    /**
     * The user has turned ads off ("adsDisabled").
     */
    @JvmStatic
    fun isAdsDisabled(): Boolean = AppSettings.getString("adsDisabled") == "true"

    /**
     * Whether the first home is looked for with the device's location (the geo-location options).
     */
    @JvmStatic
    fun isAutoDetectEnabled(): Boolean = yo.core.options.GeoLocationOptions.isAutoDetect()

    /**
     * The user has hidden the pictures of full-screen pages in landscape ("landscapeImageHidden").
     */
    @JvmStatic
    fun isLandscapeImageHidden(): Boolean = AppSettings.getString("landscapeImageHidden") == "true"
}
