package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The app's options. The default host is stored on the first launch, so it marks every later one.
 */
object Options : OptionsGroup("app") {
    private var defaultHost: String? = null

    @JvmStatic
    fun getDefaultHost(): String? = defaultHost

    @JvmStatic
    fun setDefaultHost(value: String) {
        defaultHost = value
        changed()
    }

    override fun doReadJson(json: JsonObject?) {
        defaultHost = json?.get("defaultHost")?.jsonPrimitive?.contentOrNull
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        defaultHost?.let { map["defaultHost"] = JsonPrimitive(it) }
    }
}
