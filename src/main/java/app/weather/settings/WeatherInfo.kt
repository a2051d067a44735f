package app.weather.settings

/**
 * A provider's weather now, as its row shows it: a short text and the weather icon's index.
 */
class WeatherInfo(val nowcast: String?, val iconOffset: Int) {
    override fun toString(): String = "nowcast=$nowcast, icon=$iconOffset"
}
