package yo.lib.mp.model.landscape

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import platform.AppSettings

/**
 * The landscape a geo location (the home found by the device) shows, with the binding kind the
 * user chose for it ("location", "region"... or null), kept in the app settings by location id.
 */
object GeoLandscapeBinding {
    private fun key(locationId: String) = "geoLandscapeBinding.$locationId"

    fun read(locationId: String): String? {
        val text = AppSettings.getString(key(locationId)) ?: return null
        return JsonHelper.getString(JsonHelper.parse(text) as? JsonObject, "binding")
    }

    fun write(locationId: String, landscapeId: String, binding: String?) {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "landscapeId", landscapeId)
        JsonHelper.putString(map, "binding", binding)
        AppSettings.setString(key(locationId), JsonHelper.serialize(JsonObject(map)))
    }
}
