package weather

/**
 * The index of a weather's icon among the app's weather icons ("weather_icons_color_large_NN"):
 * 0 clear day, 1 clear night, 2 partly cloudy, 3 overcast, 4 rain, 5 snow, 6 hail, 7 thunderstorm;
 * -1 when the weather gives neither sky nor precipitation.
 */
class IconMapper {
    fun getIconIndex(weather: Weather, night: Boolean): Int {
        val fall = weather.details.rain
        return when {
            weather.details.thunder.isPresent() -> 7
            fall.isHail() -> 6
            fall.isSnow() -> 5
            fall.isRainy() -> 4
            !weather.sky.isProvided() -> -1
            weather.sky.value.value == "clear" || weather.sky.value.value == "fair" -> if (night) 1 else 0
            weather.sky.value.value == "partlyCloudy" -> 2
            else -> 3
        }
    }
}
