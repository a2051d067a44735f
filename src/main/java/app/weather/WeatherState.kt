package app.weather

import conditions.Precipitation
import rs.core.event.ObservableValue

/**
 * The weather a landscape shows (the [current] weather); [onChange] tells when it changes. The
 * model keeps one for debugging (YoModel.debugWeather).
 */
class WeatherState {
    val current = Current()
    val onChange = ObservableValue<WeatherState>()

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
    }

    class Sky {
        var value: String? = null
    }
}
