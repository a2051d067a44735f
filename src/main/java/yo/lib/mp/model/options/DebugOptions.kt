package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import yo.core.options.OptionsGroup

object DebugOptions : OptionsGroup("debug") {
    private var yoServerName: String? = null

    /**
     * The server a beta build talks to instead of the one picked at random; null for none.
     */
    @JvmStatic
    fun getYoServerName(): String? = yoServerName

    override fun doReadJson(json: JsonObject?) {
        yoServerName = json?.get("yoServerName")?.jsonPrimitive?.contentOrNull
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        yoServerName?.let { map["yoServerName"] = JsonPrimitive(it) }
    }
}
