package app.location

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The place the device was last found at and the location id it resolved to.
 */
class GeoLocationInfo {
    var locationId: String? = null
    var latitude = Float.NaN
    var longitude = Float.NaN

    /**
     * True once a saved geo location has been read back.
     */
    var isRestored = false
        private set

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "locationId", locationId)
        JsonHelper.putFloat(map, "latitude", latitude)
        JsonHelper.putFloat(map, "longitude", longitude)
    }

    /**
     * Reads json, or the last geo location where json is missing.
     */
    fun readJson(json: JsonElement?, lastJson: JsonObject?) {
        val source = json as? JsonObject ?: lastJson ?: return
        locationId = JsonHelper.asString(source, "locationId")
        latitude = JsonHelper.getFloat(source, "latitude")
        longitude = JsonHelper.getFloat(source, "longitude")
    }

    fun onRestored() {
        isRestored = true
    }
}
