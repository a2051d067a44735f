package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The device location service the user chose; null means the platform's default service.
 */
object GeoLocationOptions : OptionsGroup("geoLocation") {
    private var serviceId: String? = null
    private var autoDetect = true

    /**
     * Whether the first home is looked for with the device's location (on unless switched off).
     */
    @JvmStatic
    fun isAutoDetect(): Boolean = autoDetect

    @JvmStatic
    fun getServiceId(): String? = serviceId

    override fun doReadJson(json: JsonObject?) {
        serviceId = json?.get("serviceId")?.jsonPrimitive?.contentOrNull
        autoDetect = json?.get("autoDetect")?.jsonPrimitive?.contentOrNull != "false"
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        serviceId?.let { map["serviceId"] = JsonPrimitive(it) }
        if (!autoDetect) map["autoDetect"] = JsonPrimitive(false)
    }
}
