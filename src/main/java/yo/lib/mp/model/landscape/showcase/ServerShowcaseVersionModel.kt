/*
 * Reads only the version string from the server's version-check answer.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The server's answer to a showcase version check: {"version": "..."}.
 */
class ServerShowcaseVersionModel(val versionTimestamp: String?) {
    companion object {
        /**
         * The safe cast hands null on for a root that is not an object instead of throwing.
         */
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel =
            ServerShowcaseVersionModel(JsonHelper.getString(json as? JsonObject, "version"))
    }
}
