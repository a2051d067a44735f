package yo.lib.mp.model.debug

import app.json.JsonHelper
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import time.TimeUtil

/**
 * Moves the times of weather documents bundled with the app to the time they are shown at.
 */
object DebugWeatherUtil {
    /** The current-weather document with its "start" at [startTime]. */
    fun adjustCurrentDomStartTime(json: JsonObject, startTime: Long): JsonObject =
        JsonObject(json + ("start" to JsonPrimitive(TimeUtil.formatGmt(startTime))))

    /**
     * The forecast document with each interval's "start" and "finish" moved back by [timeZone]
     * hours: the bundled times are local ones, a forecast's are GMT.
     */
    fun adjustForecastDomStartTime(json: JsonObject, timeZone: Float): JsonObject {
        val shift = (timeZone * 3600000f).toLong()
        val intervals = JsonHelper.getArray(JsonHelper.getObject(json, "intervals"), "interval") ?: return json
        val moved = intervals.map { item ->
            val interval = item as? JsonObject ?: return@map item
            val times = listOf("start", "finish").mapNotNull { key ->
                JsonHelper.getString(interval, key)?.let { key to JsonPrimitive(TimeUtil.formatGmt(TimeUtil.parseGmt(it) - shift)) }
            }
            JsonObject(interval + times)
        }
        return JsonObject(json + ("intervals" to JsonObject(mapOf("interval" to JsonArray(moved)))))
    }
}
