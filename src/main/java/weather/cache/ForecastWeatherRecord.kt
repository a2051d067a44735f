package weather.cache

import app.json.JsonHelper
import cache.WeatherCacheRecord
import kotlinx.serialization.json.JsonObject
import model.NowcastData
import time.TimeUtil
import weather.WeatherInterval

/**
 * A forecast (or nowcasting): loaded when it has intervals.
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    override val isWeatherLoaded: Boolean
        get() = JsonHelper.getArray(JsonHelper.getObject(weather, "intervals"), "interval")?.isEmpty() == false

    val loaded: Boolean
        get() = isWeatherLoaded

    /** When the forecast was downloaded. */
    val loadTime: Long
        get() = downloadGmt

    /** The forecast's own base time ("weather/baseTime"); 0 when not given. */
    val baseTime: Long
        get() = TimeUtil.parseGmt(JsonHelper.getString(weather, "baseTime"))

    /** When the provider updated the forecast ("weather/updatedAt"), else when it was downloaded. */
    val updatedAt: Long
        get() = TimeUtil.parseGmt(JsonHelper.getString(weather, "updatedAt")).takeIf { it > 0 } ?: downloadGmt

    /** The nowcasting part: a nowcasting record is all nowcast. */
    val nowcastData: NowcastData?
        get() = if (requestId == "nowcasting") NowcastData() else null

    /**
     * The intervals in time order, each linked to the next; those without times are left out.
     */
    val intervals: MutableList<WeatherInterval>
        get() {
            val list = ArrayList<WeatherInterval>()
            val array = JsonHelper.getArray(JsonHelper.getObject(weather, "intervals"), "interval") ?: return list
            for (item in array) {
                val interval = WeatherInterval.fromJson(item as? JsonObject ?: continue) ?: continue
                interval.source = if (requestId == "nowcasting") "nowcasting" else "forecast"
                interval.updatedAt = updatedAt
                list.lastOrNull()?.next = interval
                list.add(interval)
            }
            return list
        }

    override fun newRecord(): WeatherCacheRecord = ForecastWeatherRecord(locationId, requestId, providerId)
}
