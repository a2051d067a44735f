package weather.cache

import app.json.JsonHelper
import cache.WeatherCacheRecord

/**
 * The current weather: loaded when it has a temperature.
 */
class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    override val isWeatherLoaded: Boolean
        get() = JsonHelper.getObject(weather, "temperature") != null

    override fun newRecord(): WeatherCacheRecord = CurrentWeatherRecord(locationId, requestId, providerId)
}
