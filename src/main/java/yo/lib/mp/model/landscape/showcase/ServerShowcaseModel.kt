/*
 * Parses the landscape server's showcase JSON into a model. fromJson walks the groups array and
 * reads each group's landscapes with ShowcaseLandscapeModel.fromJson. It keeps the version string
 * next to the groups.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The landscape showcase as the landscape server sends it: {"version": "...", "groups":
 * [{"name": "...", "premium": bool, "landscapes": [{"id": n, "name": "...", "premium": bool?}, ...]},
 * ...]}.
 */
class ServerShowcaseModel(val versionTimestamp: String?, val groups: List<Group>) {
    /**
     * The landscapes are declared as Any, but fromJson fills them with ShowcaseLandscapeModel
     * instances.
     */
    class Group(private val premium: Boolean, val landscapes: List<Any>, val name: String? = null) {
        fun isPremium(): Boolean = premium
    }

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            // A root that is not an object throws here; ShowcaseModel.readCache catches this and
            // stays not loaded.
            val obj = json as JsonObject
            val groups = obj["groups"]?.jsonArray?.map { g ->
                val group = g.jsonObject
                // A missing groups or landscapes array gives an empty list, but an element that is
                // not an object throws.
                val landscapes = group["landscapes"]?.jsonArray?.map { ShowcaseLandscapeModel.fromJson(it.jsonObject) } ?: emptyList()
                Group(JsonHelper.getBoolean(group, "premium", false), landscapes, JsonHelper.getString(group, "name"))
            } ?: emptyList()
            return ServerShowcaseModel(JsonHelper.getString(obj, "version"), groups)
        }
    }
}
