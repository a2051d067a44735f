/*
 * Parses a JSON reply into a success flag and the list of banned commenters, building each entry
 * with CommenterInfo.parse.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject

class BannedCommentersResponse: ResponseBase() {
    var bannedCommenters = emptyList<CommenterInfo>()

    companion object {
        fun parse(json: JsonObject): BannedCommentersResponse {
            val s = BannedCommentersResponse()
            s.success = JsonHelper.getBoolean(json, "success", false)
            val bannedCommenters = ArrayList<CommenterInfo>()
            val array = JsonHelper.getArray(json, "bannedCommenters")
            // A missing bannedCommenters array leaves the list empty instead of failing, and
            // success defaults to false when absent.
            if (array != null) {
                array.forEach { json -> bannedCommenters.add(CommenterInfo.parse(json)) }
            }
            s.bannedCommenters = bannedCommenters
            return s
        }
    }
}
