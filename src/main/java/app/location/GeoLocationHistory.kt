package app.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ids of the locations the device has been found at, oldest first.
 */
class GeoLocationHistory {
    private val ids = ArrayList<String>()

    fun getIds(): List<String> = ids

    fun writeJson(list: MutableList<JsonElement>) {
        for (id in ids) list.add(JsonPrimitive(id))
    }

    /**
     * Replaces the ids; null clears them.
     */
    fun readJson(json: JsonArray?) {
        ids.clear()
        if (json == null) return
        for (item in json) ids.add(item.jsonPrimitive.content)
    }
}
