/*
 * A request that names one commenter, adding the commenterHex key after the fields that
 * RequestBase.fillJson writes.
 */
package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement

class CommenterRequest(path: String?, private val commenterHex: String) : RequestBase(path) {
    override fun fillJson(json: MutableMap<String, JsonElement?>) {
        super.fillJson(json)
        JsonHelper.put(json, "commenterHex", commenterHex)
    }
}
