/*
 * Holds one comment as the server sends it and parses it from a JSON element, giving each field a
 * default when its key is absent.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement

class CommentData {
    var commenterHex: String = ""
    var commentHex: String = ""
    /**
     * A parentHex of "root" marks a top-level comment, and isRoot compares against exactly this
     * value.
     */
    var parentHex: String = "root"
    var markdown:String = ""
    var html:String = ""
    var score: Int = 0;
    var creationDate: String = ""
    var direction:Int = 0
    var deleted:Boolean = false;
    var repliesCount: Int = 0

    val isRoot: Boolean
        get() = "root" == parentHex


    companion object {
        fun parse(json: JsonElement): CommentData {
            val c = CommentData()
            c.repliesCount = JsonHelper.getInt(json, "repliesCount", 0)
            c.deleted = JsonHelper.getBoolean(json, "deleted", false)
            c.direction = JsonHelper.getInt(json, "direction", 0);
            c.creationDate = JsonHelper.getString(json, "creationDate") ?: ""
            c.score = JsonHelper.getInt(json, "score", 0)
            c.html = JsonHelper.getString(json, "html") ?: ""
            c.markdown = JsonHelper.getString(json, "markdown") ?: ""
            // A missing parentHex falls back to "root", so such a comment counts as top level
            // through isRoot; missing strings become empty and missing numbers become 0.
            c.parentHex = JsonHelper.getString(json, "parentHex") ?: "root"
            c.commentHex = JsonHelper.getString(json, "commentHex") ?: ""
            c.commenterHex = JsonHelper.getString(json, "commenterHex") ?: ""
            return c
        }
    }
}
