/*
 * Builds the JSON body for posting a new comment, with its markdown text, parent, commenter token,
 * fixed domain, page path and optional language.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CommentPostBody {
    var markdown = ""
    /**
     * Left as "root", the new comment is posted at the top level rather than as a reply.
     */
    var parentHex = "root"
    var commenterToken = ""
    val domain = "landscape.site.example"
    var path = ""
    var lang: String? = null

    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonHelper.put(json, "markdown", markdown)
        JsonHelper.put(json, "parentHex", parentHex)
        JsonHelper.put(json, "commenterToken", commenterToken)
        JsonHelper.put(json, "domain", domain)
        JsonHelper.put(json, "path", path)
        // lang may still be null here, and it is handed to JsonHelper.put unchanged.
        JsonHelper.put(json, "lang", lang)
        return JsonObject(json)
    }
}
