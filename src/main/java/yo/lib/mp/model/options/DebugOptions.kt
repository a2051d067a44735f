package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import yo.core.options.OptionsGroup

object DebugOptions : OptionsGroup("debug") {
    private var yoServerName: String? = null
    private var splashAdsDisabled = false

    @JvmStatic
    fun isSplashAdsDisabled(): Boolean = splashAdsDisabled

    fun setSplashAdsDisabled(value: Boolean) {
        splashAdsDisabled = value
    }

    // The debug screen's switches (app.debug.DebugScreen).
    var isNanoMonitorVisible = false
    var isPanelVisible = false
    var isVisibilityVisible = false
    var isLandscapesLockingDisabled = false
    var minHoursToFillScreen = 12

    @JvmField
    val parallax = ParallaxDebugOptions()

    class ParallaxDebugOptions {
        var isPanelVisible = false
    }

    /**
     * The host's debug switch (a debug build or a test run); not stored.
     */
    var isDebug = false
        private set

    @JvmStatic
    fun setDebug(value: Boolean) {
        isDebug = value
    }

    /**
     * A map (radar) server to use instead of the remote config's: a full URL, or a server name
     * under the app's domain; null for none.
     */
    var mapServerUrl: String? = null
        private set
    var mapServerName: String? = null

    /**
     * The server a beta build talks to instead of the one picked at random; null for none.
     */
    @JvmStatic
    fun getYoServerName(): String? = yoServerName

    override fun doReadJson(json: JsonObject?) {
        yoServerName = json?.get("yoServerName")?.jsonPrimitive?.contentOrNull
        splashAdsDisabled = json?.get("splashAdsDisabled")?.jsonPrimitive?.booleanOrNull ?: false
        mapServerUrl = json?.get("mapServerUrl")?.jsonPrimitive?.contentOrNull
        mapServerName = json?.get("mapServerName")?.jsonPrimitive?.contentOrNull
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        yoServerName?.let { map["yoServerName"] = JsonPrimitive(it) }
        map["splashAdsDisabled"] = JsonPrimitive(splashAdsDisabled)
        mapServerUrl?.let { map["mapServerUrl"] = JsonPrimitive(it) }
        mapServerName?.let { map["mapServerName"] = JsonPrimitive(it) }
    }
}
