package app.moment

import app.weather.WeatherState

/**
 * Keeps the moment's weather ([weather]) up to date while enabled: on validation it takes the
 * debug weather when one is set, else the location's current weather once it is loaded.
 */
class MomentWeatherUpdater(private val momentModel: MomentModel, private val weather: WeatherState) {
    private var enabled = false
    private var debugWeather: WeatherState? = null

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) momentModel.requestRefresh()
    }

    fun setDebugWeather(value: WeatherState?) {
        debugWeather = value
        if (enabled) momentModel.requestRefresh()
    }

    fun validate() {
        if (!enabled) return
        val debug = debugWeather
        val current = momentModel.location.locationNotifier.currentWeather
        if (debug != null) weather.assign(debug) else if (current.isLoaded()) weather.assign(current.weather)
    }

    fun dispose() {
        enabled = false
        debugWeather = null
    }
}
