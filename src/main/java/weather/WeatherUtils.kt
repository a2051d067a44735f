package weather

import app.weather.WeatherState
import kotlin.math.roundToInt

object WeatherUtils {
    /**
     * The moment's air temperature in whole degrees Celsius, "" without weather data; [withUnit] adds
     * "C" after the degree sign, [withSign] a "+" before a value above zero.
     */
    fun formatTemperature(weather: WeatherState, withUnit: Boolean, withSign: Boolean): String {
        if (!weather.hasData) return ""
        val t = weather.current.temperature.roundToInt()
        return (if (withSign && t > 0) "+" else "") + t + "°" + if (withUnit) "C" else ""
    }
}
