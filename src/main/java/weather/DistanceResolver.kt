package weather

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject

/**
 * Reads how far away a current weather was observed: its station's "distance" (km).
 */
class DistanceResolver {
    fun resolve(weather: JsonObject?, nearby: Boolean): Distance {
        val station = JsonHelper.getObject(weather, "station") ?: return Distance.empty()
        return Distance(JsonHelper.getFloat(station, "distance"))
    }
}
