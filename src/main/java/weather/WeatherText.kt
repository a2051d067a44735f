package weather

import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt

/**
 * A current weather as one line of text: the temperature and the words for the sky ("+12°, Partly
 * cloudy"); null when the weather has neither.
 */
object WeatherText {
    fun format(json: JsonObject?, showUnits: Boolean, longText: Boolean): String? {
        if (json == null) return null
        val weather = Weather()
        weather.readJson(json)
        return format(weather)
    }

    fun format(weather: Weather): String? {
        val words = ArrayList<String>()
        val t = weather.temperature.value
        if (!t.isNaN()) {
            val degrees = t.roundToInt()
            words.add((if (degrees > 0) "+" else "") + degrees + "°")
        }
        val state = app.weather.WeatherState()
        state.current.sky.value = weather.sky.value.value
        state.current.precipitation.mode = weather.precipitation.mode.value ?: "no"
        val description = formatDescription(state)
        if (description.isNotEmpty()) words.add(description)
        return if (words.isEmpty()) null else words.joinToString(", ")
    }
}
