package app.weather.settings

import weather.Distance

/**
 * A provider's or a station's weather now, as its row or card shows it: the text
 * ([weather], read as nowcast, title or data), the weather icon's index ([state], read as iconIndex
 * or iconOffset) and how far away the report comes from.
 */
class WeatherInfo {
    var weather: String? = null
    var state: Int = 0
    var distance: Distance = Distance.empty()

    var data: String?
        get() = weather
        set(value) {
            weather = value
        }

    val nowcast: String?
        get() = weather

    val title: String?
        get() = weather

    val iconIndex: Int
        get() = state

    val iconOffset: Int
        get() = state

    override fun toString(): String = "weather=$weather, icon=$state, distance=$distance"
}
