/*
 * Holds a list of available time labels, an update stamp and an index that picks the current
 * label; parseJson builds it from JSON, and currentItem resolves the index with a range check.
 */
package yo.lib.mp.model.radar

import jsonutil.JsonObjects
import jsonutil.getContent
import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement

class TimesData {
    @JvmField
    var current = -1
    lateinit var updated: String
    lateinit var available: List<String>

    @get:JvmName("getCurrent")
    val currentItem: String? get() {
        val items = available
        val size = items.size
        if (current >= 0 && current < size) {
            return items[current]
        }
        return null
    }

    companion object {

        fun parseJson(json: JsonElement): TimesData? {
            // A missing updated or available makes the whole parse return null, while a missing
            // current falls back to -1.
            val updated = JsonHelper.getString(json, "updated") ?: return null
            val current = JsonHelper.getInt(json, "current", -1)
            val availableJson = JsonHelper.getArray(json, "available") ?: return null
            val available = ArrayList<String>()
            for (item in availableJson) {
                available.add(JsonObjects.primitive(item).getContent())
            }
            val result = TimesData()
            result.updated = updated
            result.current = current
            result.available = available
            return result
        }
    }

}
