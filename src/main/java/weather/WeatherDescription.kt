/*
 * Describes the current weather in words by mapping its sky and precipitation codes to names, each
 * passed through ErrorMessages.getString.
 */
package weather

import app.locale.ErrorMessages
import app.weather.WeatherState

private val skyNames = mapOf(
    "clear" to "Clear",
    "fair" to "Fair",
    "partlyCloudy" to "Partly cloudy",
    "mostlyCloudy" to "Mostly cloudy",
    "overcast" to "Overcast"
)

private val precipitationNames = mapOf("rain" to "Rain", "snow" to "Snow", "hail" to "Hail")

/**
 * The words for [weather]'s sky, and for what falls when something does ("Partly cloudy, Rain").
 */
fun formatDescription(weather: WeatherState): String {
    val current = weather.current
    val words = ArrayList<String>()
    val sky = current.sky.value
    if (sky != null) {
        // A sky code with no name in the map is passed on unchanged.
        words.add(ErrorMessages.getString(skyNames[sky] ?: sky))
    }
    // A mode with no name in the map, such as "no", adds no word.
    val fall = precipitationNames[current.precipitation.mode]
    if (fall != null) {
        words.add(ErrorMessages.getString(fall))
    }
    return words.joinToString(", ")
}
