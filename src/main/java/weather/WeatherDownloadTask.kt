package weather

import app.json.JsonDownloadTask
import app.weather.WeatherRequest

/**
 * Downloads the weather server's answer to [request], past the cache.
 */
class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(request.url) {
    init {
        forceReload = request.forceReload
    }
}
