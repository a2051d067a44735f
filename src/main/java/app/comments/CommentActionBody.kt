/*
 * Builds the JSON body for an action on one comment, carrying the comment id, the commenter id and
 * the commenter token.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommentActionBody {
    var commenterToken = ""
    var commenterHex = ""
    var commentHex = ""

    /**
     * Every field defaults to an empty string, so an unset field reaches JsonHelper.put as ""
     * rather than being left out.
     */
    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonHelper.put(json, "commentHex", commentHex)
        JsonHelper.put(json, "commenterHex", commenterHex)
        JsonHelper.put(json, "commenterToken", commenterToken)
        JsonHelper.put(json, "commentHex", commentHex)
        return JsonObject(json)
    }
}
