package app.weather

import conditions.Precipitation
import rs.core.event.ObservableValue
import kotlin.math.roundToInt

/**
 * The weather a landscape shows (the [current] weather); [onChange] tells when it changes. The
 * model keeps one for debugging (YoModel.debugWeather).
 */
class WeatherState {
    val current = Current()
    val onChange = ObservableValue<WeatherState>()

    /** The current weather, as the village's scenes read it. */
    val condition: Current get() = current

    /** The air temperature, undefined until a weather was given. */
    val temperature = Value { if (hasData) current.temperature else Float.NaN }

    val wind = Wind()

    /** The water; its temperature is not given, so it stays undefined. */
    val water = Water()

    /** The sky as the grandpa's mood reads it: its clouds and what falls from it. */
    val sky = SkyState()

    /** How strong the sun is, 0..1: 1 under a clear sky, 0 under an overcast one. */
    val intensity: Float
        get() = when (current.sky.getValue()) {
            "clear" -> 1f
            "fair" -> 0.75f
            "partlyCloudy" -> 0.5f
            "mostlyCloudy" -> 0.25f
            else -> 0f
        }

    /** It snows. */
    val isSnowy: Boolean get() = current.precipitation.isSnow()

    /** The visibility in metres; not given, so it reads as clear (10 km). */
    val visibility = Value { 10000f }

    inner class SkyState {
        val precipitation: Precipitation get() = current.precipitation
        val clouds = Clouds()

        fun isOvercast(): Boolean = current.sky.value == "overcast"
    }

    inner class Clouds {
        fun getValue(): String = current.sky.getValue()

        @get:JvmName("valueText") val value: String get() = getValue()
    }

    /** A weather was given (assign); until then the values are only defaults. */
    var hasData = false
        private set

    /**
     * Copies [other]'s current weather and announces the change.
     */
    fun assign(other: WeatherState) {
        hasData = true
        current.temperature = other.current.temperature
        current.sky.value = other.current.sky.value
        onChange.dispatch(this)
    }

    /** Takes a location's current weather (its temperature and clouds). */
    fun assign(other: weather.Weather) {
        hasData = !other.temperature.value.isNaN()
        current.temperature = other.temperature.value
        current.sky.value = other.sky.value.value
        onChange.dispatch(this)
    }

    /** When the weather stops being current (ms), 0 when it doesn't. */
    var expireTime = 0L

    fun isExpired(): Boolean = expireTime != 0L && System.currentTimeMillis() > expireTime

    fun dispose() {
        onChange.removeAll()
    }

    class Current {
        val precipitation = Precipitation()

        /** The sky ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"...). */
        val sky = Sky()

        /** The air temperature in °C. */
        var temperature = 0f

        /** Hail counts as severe weather. */
        fun isSevere(): Boolean = precipitation.mode == "hail"
    }

    class Sky {
        @get:JvmName("valueOrNull") @set:JvmName("valueOrNull")
        var value: String? = null

        fun getValue(): String = value ?: ""
    }

    /** A value of the weather that may be missing (NaN). */
    class Value(private val source: () -> Float) {
        fun isDefined(): Boolean = !source().isNaN()

        /** In whole degrees (rounded), as the scenes' ranges take it; 0 while it is missing. */
        fun getValue(): Int = source().let { if (it.isNaN()) 0 else it.roundToInt() }

        fun isProvided(): Boolean = isDefined()

        @get:JvmName("valueInt") val value: Int get() = getValue()
    }

    class Water {
        val temperature = Value { Float.NaN }
    }

    /** The wind; its chill (the apparent temperature) is not given, so it stays undefined. */
    class Wind {
        val chill = Value { Float.NaN }

        /** The wind speed in m/s; not given, so it reads as calm. */
        val speed = Value { 0f }
    }
}
