/*
 * Parses a generic reply into a success flag and a message, defaulting to false and an empty
 * string when those keys are missing.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject

class StatusResponse {
    var success: Boolean = false
    var message: String = ""

    companion object {
        fun parse(json: JsonObject): StatusResponse {
            val s = StatusResponse()
            s.success = JsonHelper.getBoolean(json, "success", false)
            s.message = JsonHelper.getString(json, "message") ?: ""
            return s
        }
    }
}
