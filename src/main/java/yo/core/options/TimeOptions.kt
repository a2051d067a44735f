package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The offset in ms that the app's clock (t5.Clock) adds to the device time; 0 by default.
 */
object TimeOptions : OptionsGroup("time") {
    private var timeOffset = 0L

    @JvmStatic
    fun getTimeOffset(): Long = timeOffset

    override fun doReadJson(json: JsonObject?) {
        timeOffset = json?.get("timeOffset")?.jsonPrimitive?.longOrNull ?: 0L
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["timeOffset"] = JsonPrimitive(timeOffset)
    }
}
