package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement

/**
 * A commenter as the comment server lists it: id and name.
 */
class CommenterInfo {
    var commenterHex = ""
    var name = ""

    companion object {
        fun parse(json: JsonElement): CommenterInfo {
            val c = CommenterInfo()
            c.commenterHex = JsonHelper.getString(json, "commenterHex") ?: ""
            c.name = JsonHelper.getString(json, "name") ?: ""
            return c
        }
    }
}
