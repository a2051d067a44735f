package weather.cache

import app.alerts.AlertResponse
import app.json.JsonHelper
import cache.WeatherCacheRecord

/**
 * The current weather: loaded when it has a temperature.
 */
class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    override val isWeatherLoaded: Boolean
        get() = JsonHelper.getObject(weather, "temperature") != null

    /**
     * The weather alerts that came with the current weather, or null when there are none.
     */
    val alertReport: AlertResponse?
        get() = AlertResponse.parse(locationId, JsonHelper.getObject(weather, "alerts"))

    override fun newRecord(): WeatherCacheRecord = CurrentWeatherRecord(locationId, requestId, providerId)
}
