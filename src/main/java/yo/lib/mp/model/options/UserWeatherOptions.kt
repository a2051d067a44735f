/*
 * Counts the weather reports the user has sent and keeps the count as a long in the "userWeather"
 * options group.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import yo.core.options.OptionsGroup

/**
 * The user's own weather reports: how many were sent.
 */
object UserWeatherOptions : OptionsGroup("userWeather") {
    var reportCount = 0L
        set(value) {
            // An equal assignment returns early; for example, setting 3 over 3 calls no changed().
            if (field == value) return
            field = value
            changed()
        }

    override fun doReadJson(json: JsonObject?) {
        // A missing or non-integer value reads as 0 through the setter.
        reportCount = json?.get("reportCount")?.jsonPrimitive?.longOrNull ?: 0L
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["reportCount"] = JsonPrimitive(reportCount)
    }
}
