package weather

/**
 * The text of a station's weather card.
 */
object WeatherInfoFactory {
    fun create(weather: Weather, includeNightWeather: Boolean): String? = WeatherText.format(weather)
}
