/*
 * Parses a JSON reply into a success flag and the list of blocked commenters, in the same way as
 * the banned-commenters reply but reading the blockedCommenters key.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject

class BlockedCommentersResponse : ResponseBase() {
    var blockedCommenters = emptyList<CommenterInfo>()

    companion object {
        fun parse(json: JsonObject): BlockedCommentersResponse {
            val s = BlockedCommentersResponse()
            s.success = JsonHelper.getBoolean(json, "success", false)
            val blockedCommenters = ArrayList<CommenterInfo>()
            val array = JsonHelper.getArray(json, "blockedCommenters")
            // Without the array the list stays empty, and each element goes through
            // CommenterInfo.parse in array order.
            if (array != null) {
                array.forEach { json -> blockedCommenters.add(CommenterInfo.parse(json)) }
            }
            s.blockedCommenters = blockedCommenters
            return s
        }
    }
}
