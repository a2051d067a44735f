package yo.lib.mp.model.landscape.showcase

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * One landscape of a showcase group: its server id, its name and, when the server says, whether it
 * is premium.
 */
class ShowcaseLandscapeModel(val id: Long, private val premium: Boolean?, val name: String? = null) {
    fun isPremium(): Boolean? = premium

    companion object {
        fun fromJson(json: JsonObject): ShowcaseLandscapeModel =
            ShowcaseLandscapeModel(JsonHelper.getString(json, "id")?.toLongOrNull() ?: 0L, json["premium"]?.jsonPrimitive?.booleanOrNull, JsonHelper.getString(json, "name"))
    }
}
