/*
 * Parses one page of comments into the moderator flag, the total count, the page number, the
 * comment list and a map of commenter details keyed as in the commenters object.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject

class CommentsPage {

    var commenters: Map<String, CommenterInfo> = emptyMap()
    var comments: List<CommentData> = emptyList()
    var page: Int = 0
    var totalComments: Int = 0
    var moderator = false


    companion object {
        fun parse(json: JsonObject): CommentsPage {
            val page = CommentsPage()
            // The field's current value, false, is the default when isModerator is absent.
            page.moderator = JsonHelper.getBoolean(json, "isModerator", page.moderator)
            page.totalComments = JsonHelper.getInt(json, "totalComments", 0)
            page.page = JsonHelper.getInt(json, "page", 0)

            val comments = ArrayList<CommentData>()
            val array = JsonHelper.getArray(json, "comments")
            if (array != null) {
                array.forEach { json -> comments.add(CommentData.parse(json)) }
            }
            page.comments = comments

            val commenterMap = LinkedHashMap<String, CommenterInfo>()
            val commentersJson = JsonHelper.getObject(json, "commenters")
            if (commentersJson != null) {
                // Entries whose value is not an object are skipped, and the LinkedHashMap keeps
                // the keys in the order the object yields them.
                commentersJson.keys.forEach { key ->
                    val json = JsonHelper.getObject(commentersJson, key)
                    if (json != null) {
                        commenterMap[key] = CommenterInfo.parse(json)
                    }
                }
            }
            page.commenters = commenterMap
            return page
        }
    }
}
