package weather.cache

import app.json.JsonHelper
import cache.WeatherCacheRecord

/**
 * A forecast (or nowcasting): loaded when it has intervals.
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    override val isWeatherLoaded: Boolean
        get() = JsonHelper.getArray(JsonHelper.getObject(weather, "intervals"), "interval")?.isEmpty() == false
}
