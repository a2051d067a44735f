package app.comments

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement

/**
 * A comment server request about one page; subclasses add their fields to fillJson.
 */
open class RequestBase(val path: String?) {
    open fun fillJson(json: MutableMap<String, JsonElement?>) {
        JsonHelper.put(json, "path", path)
    }
}
