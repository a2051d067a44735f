package weather

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject
import time.TimeUtil

/**
 * The weather of a time: the air temperature and the sky (clouds and what falls), as the weather
 * server gives it ("temperature/value", "sky/clouds/value", "sky/precipitation/mode|intensity").
 */
class Weather {
    val temperature = Temperature()
    val sky = Sky()

    /** When the weather was observed or starts (GMT ms; 0 when not given). */
    val time = Time()

    val precipitation: Fall
        get() = sky.precipitation

    fun copy(): Weather = Weather().also {
        it.temperature.value = temperature.value
        it.time.value = time.value
        it.sky.assign(sky)
    }

    fun readJson(json: JsonObject?) {
        time.value = TimeUtil.parseGmt(JsonHelper.getString(json, "start"))
        temperature.value = JsonHelper.getString(JsonHelper.getObject(json, "temperature"), "value")?.toFloatOrNull() ?: Float.NaN
        val skyJson = JsonHelper.getObject(json, "sky")
        sky.value.value = JsonHelper.getString(JsonHelper.getObject(skyJson, "clouds"), "value")
        val fall = JsonHelper.getObject(skyJson, "precipitation")
        sky.precipitation.mode.value = JsonHelper.getString(fall, "mode")
        sky.precipitation.intensity.value = JsonHelper.getString(fall, "intensity")
    }

    override fun toString(): String = "t=${temperature.value}, clouds=${sky.value.value}, precipitation=${precipitation.mode.value}"

    /** A value the server may leave out (null). */
    open class Value {
        var value: String? = null

        fun isProvided(): Boolean = value != null
    }

    class Time {
        var value = 0L
    }

    class Temperature {
        /** °C; NaN when not given. */
        var value = Float.NaN
    }

    /** Precipitation: its mode ("no", "rain", "snow"...) and intensity. */
    class Fall {
        val mode = Mode()
        val intensity = Value()

        /** The snow on the ground, cm; NaN when not given. */
        val snowCover = Temperature()

        fun isSnow(): Boolean = mode.value == "snow"

        fun isFreezing(): Boolean = mode.value == "freezingRain"
    }

    class Mode : Value() {
        /** Something falls. */
        fun isActive(): Boolean = isProvided() && value != "no"
    }

    /** The sky: [value] is the clouds ("clear" ... "overcast"). */
    class Sky {
        val value = Value()
        val precipitation = Fall()

        fun isProvided(): Boolean = value.isProvided()

        fun assign(other: Sky) {
            value.value = other.value.value
            precipitation.mode.value = other.precipitation.mode.value
            precipitation.intensity.value = other.precipitation.intensity.value
            precipitation.snowCover.value = other.precipitation.snowCover.value
        }
    }
}
