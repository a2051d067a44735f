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

    /** What falls ([Details.rain], the sky's precipitation with its chance) and the thunder. */
    @JvmField
    val details = Details(sky.precipitation)

    /** The weather holds now: a current-weather record that has not expired. */
    @JvmField
    var relevant = false

    fun copy(): Weather = Weather().also {
        it.temperature.value = temperature.value
        it.time.value = time.value
        it.sky.assign(sky)
        it.details.thunder.value = details.thunder.value
        it.relevant = relevant
    }

    fun parse(json: JsonObject?) = readJson(json)

    /** When the weather was observed (time). */
    val updateTime: Time
        get() = time

    fun readJson(json: JsonObject?) {
        time.value = TimeUtil.parseGmt(JsonHelper.getString(json, "start"))
        temperature.value = JsonHelper.getString(JsonHelper.getObject(json, "temperature"), "value")?.toFloatOrNull() ?: Float.NaN
        val skyJson = JsonHelper.getObject(json, "sky")
        sky.value.value = JsonHelper.getString(JsonHelper.getObject(skyJson, "clouds"), "value")
        val fall = JsonHelper.getObject(skyJson, "precipitation")
        sky.precipitation.mode.value = JsonHelper.getString(fall, "mode")
        sky.precipitation.intensity.value = JsonHelper.getString(fall, "intensity")
        sky.precipitation.probability = JsonHelper.getString(fall, "probability")?.toFloatOrNull() ?: Float.NaN
        details.thunder.value = JsonHelper.getString(JsonHelper.getObject(skyJson, "thunderstorm"), "value")
    }

    override fun toString(): String = "t=${temperature.value}, clouds=${sky.value.value}, precipitation=${precipitation.mode.value}"

    /** A value the server may leave out (null). */
    open class Value {
        var value: String? = null

        fun isProvided(): Boolean = value != null
    }

    class Time {
        var value = 0L

        val time: Long
            get() = value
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

        /** The chance that it falls, 0..1; NaN when not given. */
        @JvmField
        var probability = Float.NaN

        fun isSnow(): Boolean = mode.value == "snow"

        fun isFreezing(): Boolean = mode.value == "freezingRain"

        fun isRainy(): Boolean = mode.value == "rain" || isFreezing()

        fun isHail(): Boolean = mode.value == "hail"
    }

    /** The precipitation and the thunderstorm of the weather. */
    class Details(@JvmField val rain: Fall) {
        @JvmField
        val thunder = Thunder()
    }

    /** The thunderstorm ("yes"/"no"; null when not given). */
    class Thunder : Value() {
        fun isPresent(): Boolean = isProvided() && value != "no"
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
            precipitation.probability = other.precipitation.probability
        }
    }
}
