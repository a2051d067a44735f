/*
 * Base for request bodies that put the commenter token, a fixed domain and the page path into a
 * JSON object, in that key order.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

abstract class BaseRequestBody() {
    var commenterToken = ""
    val domain = "landscape.site.example"
    var path = ""

    open fun toJsonObject(): JsonObject {
        val o = LinkedHashMap<String, JsonElement>()
        JsonHelper.put(o, "commenterToken", commenterToken)
        JsonHelper.put(o, "domain", domain)
        JsonHelper.put(o, "path", path)
        return JsonObject(o)
    }
}
