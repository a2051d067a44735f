/*
 * Builds a JSON body that holds only the commenter token, for calls that need no other field.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommenterTokenBody {
    var commenterToken = ""

    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonHelper.put(json, "commenterToken", commenterToken)
        return JsonObject(json)
    }
}
