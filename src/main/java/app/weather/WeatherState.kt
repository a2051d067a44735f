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
