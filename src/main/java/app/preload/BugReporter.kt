/*
 * Builds the subject and body of bug-report emails and sends them through the window's native UI.
 * `buildReportHeader` packs into one line the license, device, build, location, weather providers,
 * landscape and optional coordinates. The detailed report uses `buildSystemInfo` as its body:
 * store, server, screen metrics, app info, an optional capped log, settings, options JSON and
 * location manager state. The regular report uses `buildIntroText` as its body, which holds only a
 * few localized prompts. Subclasses provide `getAppInfo` for the detailed body and `getExtraInfo`
 * for the header. The detailed report also pushes a tagged exception through `AppLogger`, even
 * when mail is not allowed.
 */
package app.preload

import app.core.LocationIdResolver
import app.core.StoreNames
import platform.AppSettings
import platform.Settings
import app.display.DisplayInfo
import app.json.JsonHelper
import app.locale.ErrorMessages
import app.location.LocationId
import app.logging.AppLogger
import network.InternetAccess
import app.core.AppContext
import server.RequestUrlConfig
import app.weather.WeatherManager
import rs.core.MpLogger
import rs.lib.mp.pixi.ScreenDpi
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import app.diagnostics.Settings as DiagnosticSettings

abstract class BugReporter(private val window: AppWindow) {
    /**
     * Returns "A" on Android, "iOS" on iOS and "?" otherwise; the header puts it right after the
     * build name and before the version suffix, with no space between.
     */
    private fun getPlatformName(): String {
        if (Settings.isAndroid()) return "A"
        if (Settings.isIos()) return "iOS"
        return "?"
    }

    /**
     * The scene must have a current location info id, because `checkNotNull` throws
     * `IllegalStateException` when it is null. Sections are concatenated in a fixed order: device
     * and store lines, app info, log, settings, options, location manager, locations.
     */
    private fun buildSystemInfo(): String {
        val locationManager = YoModel.locationManager
        val sceneState = window.sceneState
        val info = LocationId.getOrThrow(checkNotNull(sceneState.location.currentInfoId))
        // Writes the current diagnostic info back together with this location's scale, so building
        // the report has this side effect.
        DiagnosticSettings.setDiagnosticInfo(DiagnosticSettings.getDiagnosticInfo(), info.scale)
        val store = LocationIdResolver.store
        val sdkInt = Settings.sdkInt
        val serverUrl = RequestUrlConfig.serverUrl
        val density = Settings.density
        val dpi = Settings.dpi
        // `DisplayInfo.dpiIndex()` must be a valid index into `ScreenDpi.idNames()`, or the lookup
        // throws.
        val dpiId: String = ScreenDpi.idNames()[DisplayInfo.dpiIndex()]
        val width = Settings.screenWidth
        val height = Settings.screenHeight
        val clientId = AppPrefs.clientId
        var text = """
            store=${store}
            sdk_int=${sdkInt}
            serverUrl=${serverUrl}
            density=${density}, dpi=${dpi}, dpiId=${dpiId}, screen: ${width}x${height}, clientId: ${clientId}
            """.trimIndent() + window.pendingLocationId

        text += "\n" + getAppInfo()
        // The log section is added only when `MpLogger` collects into a string, and
        // `buildLimitedLog` caps it at 100000.
        if (MpLogger.logToString) {
            text += "\nlog...\n" + MpLogger.buildLimitedLog(100000)
        }

        text += "\nSettings...\n"
        text += AppSettings.describe()
        text += JsonHelper.stringify(YoModel.options.toJson())
        val home = locationManager.homeController
        text += """
            LocationManager...
            ${home.describe()}
            """.trimIndent()

        return text + "Locations...\n" + LocationId
    }

    protected abstract fun getAppInfo(): String

    protected abstract fun getExtraInfo(): String

    /**
     * Produces one line shaped like "<type> <app><license> <model>,<build> <platform><suffix>
     * <locationId> <country>", followed by optional markers. Like `buildSystemInfo`, it requires
     * non-null selected and current info ids.
     */
    private fun buildReportHeader(type: String): String {
        val appName = Settings.appName
        val sceneState = window.sceneState
        val locationController = sceneState.location
        val selectedId = checkNotNull(locationController.selectedId)
        val locationId = checkNotNull(locationController.currentInfoId)
        val info = LocationId.getOrThrow(locationId)
        val countryCode = info.countryName
        val licenseManager = YoModel.licenseManager
        val isFreeLicense = LocationIdResolver.isFreeLicense()
        // "f" means free and "u" means not free, and "s" is added for an unlimited subscription
        // license. For example, a non-free license with an unlimited subscription yields "us".
        var licenseStatus = if (isFreeLicense) "f" else "u"
        if (licenseManager.isSubscriptionPowered && licenseManager.isUnlimited) {
            licenseStatus += "s"
        }
        var string = type + " " + appName + licenseStatus + " "

        // The device model and its trailing comma are left out on iOS only.
        if (!Settings.isIos()) {
            string += Settings.deviceModel + ","
        }

        var result = string + Settings.buildName + " " + getPlatformName() + Settings.versionSuffix + " " + locationId + " " + countryCode
        if (info.isAuto) result += " auto"
        val storeCode = StoreNames.toStoreKey(LocationIdResolver.store)
        result += " " + storeCode
        if ("mirror.example" == LocationIdResolver.serverName) {
            result += " mirror.example"
        }
        if (InternetAccess.isLocked) {
            result += " ilocked"
        }
        val locationManager = YoModel.locationManager
        // Both provider ids are looked up for the selected location, not the current info id, and
        // either may be null.
        val current: String? = WeatherManager.getLocationRequestProviderId(selectedId, "current")
        val providers: String? =
            WeatherManager.getLocationRequestProviderId(selectedId, "forecast")
        var providerInfo: String? = null
        // Forecast "rallelix" with current "rallelix" yields " rallelix". Forecast "rallelix" with current
        // "x" yields " forecast=rallelix current=x", because forecast is appended before
        // providerInfo.
        if (providers == "rallelix") {
            providerInfo = if (current == "rallelix")
                " rallelix"
            else if (current == "rallelix-nowcasting") " rallelix-nowcasting" else null
        }
        // When both ids are null, `providerInfo` becomes "" and nothing is added for providers.
        if (providerInfo == null) {
            providerInfo = ""
            if (current != null) {
                providerInfo = " current=$current"
            }
            if (providers != null) {
                result += " forecast=$providers"
            }
        }
        result += providerInfo
        // The station id is added only when the location info has a station.
        info.station?.let {
            result += " station=${it.id}"
        }
        result += " s:" + RequestUrlConfig.sessionTag
        result += getExtraInfo()
        result += " n=${AppPrefs.activitySessionCount}"
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(selectedId)
        val resolvedId = landscapeManager.resolveLandscapeId(landscapeId)
        // Nothing is written for the default landscape. Otherwise the segment takes one of three
        // forms: random with its resolved short id, a URL landscape's short id after "#", or a
        // manifest name.
        if (landscapeId != landscapeManager.defaultLandscapeId) {
            result += " "
            if ("#random" == landscapeId) {
                result += "#random/" + LandscapeServer.getShortId(resolvedId)
            } else if (LandscapeServer.isLandscapeUrl(resolvedId)) {
                result += "#" + LandscapeServer.getShortId(resolvedId)
            } else {
                // A landscape with a manifest must have a non-null name, or `checkNotNull` throws.
                // A landscape without a manifest is reported with a fixed fallback label.
                val landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedId)
                val manifest = landscapeInfo?.manifest
                result += if (manifest != null) {
                    checkNotNull(manifest.name)
                } else {
                    "picture landscape"
                }
            }
        }
        // Coordinates are added only when geolocation is enabled, formatted to four decimals, for
        // example " 12.3456,-7.8910".
        if (locationManager.isGeoLocationEnabled) {
            val geoLocation = locationManager.geoProvider
            val la = AppContext.format(geoLocation.latitude, "%.4f")
            val lo = AppContext.format(geoLocation.longitude, "%.4f")
            result += " $la,$lo"
        }
        return result
    }

    /**
     * Return intro text for regular report.
     */
    private fun buildIntroText(): String {
        // The body is the title line, a question line followed by a request for details, and then
        // a blank line. Each text is passed through `ErrorMessages.getString` by its key.
        var result = ErrorMessages.getString("YoWindow Weather") + "\n"
        result += ErrorMessages.getString("What exactly went wrong?") + " " + ErrorMessages.getString(
            "We need a maximum of details."
        ) + "\n"

        result += "\n"

        return result
    }

    /**
     * Send detailed report with logs and settings.
     */
    fun sendDetailedReport() {
        // The recipient is chosen by platform, with a generic support mailbox for any platform
        // other than Android or iOS.
        val email = (if (Settings.isAndroid()) "android" else if (Settings.isIos()) "ios" else "support") + "@vendor.example"
        val subject = buildReportHeader(Settings.productName + " detailed report")
        val body = buildSystemInfo()
        // Mail is sent only when `LocationIdResolver` allows it, but the `AppLogger` steps below
        // run in every case.
        if (LocationIdResolver.isMailAllowed()) {
            window.nativeUi.sendMail(email, subject, body)
        }
        // Both tags are set before `logException`, and `send` runs last, so the logged synthetic
        // exception carries the client id and the same subject line.
        AppLogger.setTag("clientId", AppPrefs.clientId)
        AppLogger.setTag("subject", subject)
        AppLogger.logException(java.lang.IllegalStateException("report"))
        AppLogger.send()
    }

    /**
     * Send regular report with user friendly text.
     */
    fun sendReport() {
        // Unlike the detailed report, this one has a localized type, a short body, no
        // platform-based recipient and no mail-allowed check.
        val subject = buildReportHeader(ErrorMessages.getString("YoWindow Report"))
        val body = buildIntroText()
        window.nativeUi.sendMail("support@vendor.example", subject, body)
    }
}
