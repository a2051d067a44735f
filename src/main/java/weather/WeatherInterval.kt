package weather

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject
import time.TimeUtil

/**
 * The weather of a forecast interval [start, end) (GMT ms); [next] is the interval after it.
 */
class WeatherInterval(var start: Long, var end: Long, val weather: Weather) {
    /** The start of the interval. */
    fun getTime(): Long = start

    /** Where it comes from: "forecast" or "nowcasting". */
    var source: String? = null
    var updatedAt = 0L
    var next: WeatherInterval? = null

    /** A copy of [other] that may be changed without changing it. */
    constructor(other: WeatherInterval) : this(other.start, other.end, other.weather.copy()) {
        source = other.source
        updatedAt = other.updatedAt
        next = other.next
    }

    fun describe(): String = TimeUtil.formatGmt(start) + " - " + TimeUtil.formatGmt(end) + ", " + weather

    override fun toString(): String = describe()

    companion object {
        /**
         * An interval of the server's "intervals/interval" list; null without start or finish.
         */
        @JvmStatic
        fun fromJson(json: JsonObject): WeatherInterval? {
            val start = TimeUtil.parseGmt(JsonHelper.getString(json, "start"))
            val end = TimeUtil.parseGmt(JsonHelper.getString(json, "finish"))
            if (TimeUtil.isUnset(start) || TimeUtil.isUnset(end)) return null
            val weather = Weather()
            weather.readJson(json)
            return WeatherInterval(start, end, weather)
        }
    }
}
