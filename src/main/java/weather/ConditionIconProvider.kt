package weather

import app.weather.WeatherState

/**
 * The weather condition icon number of a moment's weather: clear, cloudy or with precipitation,
 * by day or night.
 */
class ConditionIconProvider {
    fun getIconId(weather: WeatherState, isDay: Boolean): Int {
        val base = if (weather.current.precipitation.mode != "no") 20 else if (weather.current.sky.value.let { it != null && it != "clear" }) 10 else 0
        return base + if (isDay) 1 else 2
    }
}
