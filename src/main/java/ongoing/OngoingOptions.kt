/*
 * Keeps one persisted flag for the ongoing notification. isEnabled() is false whenever the build
 * lacks the notification, whatever value was stored.
 */
package ongoing

import j9.BuildInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import yo.core.options.OptionsGroup

/**
 * The ongoing notification's switch in the options: on by default where the build has the
 * notification.
 */
object OngoingOptions : OptionsGroup("ongoingNotification") {
    private var enabled = true

    @JvmStatic
    fun isEnabled(): Boolean = BuildInfo.hasOngoingNotification() && enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        // Skipping an unchanged value avoids calling changed() when nothing changed.
        if (enabled == value) return
        enabled = value
        changed()
    }

    override fun doReadJson(json: JsonObject?) {
        // A missing object or key, or a non-boolean value, reads as true, the default.
        enabled = json?.get("enabled")?.jsonPrimitive?.booleanOrNull ?: true
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["enabled"] = JsonPrimitive(enabled)
    }
}
