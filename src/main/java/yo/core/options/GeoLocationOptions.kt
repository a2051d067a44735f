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

    @JvmStatic
    fun getServiceId(): String? = serviceId

    override fun doReadJson(json: JsonObject?) {
        serviceId = json?.get("serviceId")?.jsonPrimitive?.contentOrNull
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        serviceId?.let { map["serviceId"] = JsonPrimitive(it) }
    }
}
