package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import yo.core.options.OptionsGroup

object UiOptions : OptionsGroup("ui") {
    /**
     * The landscape's HUD (buttons, time bar); hidden in immersive viewing.
     */
    class HudOptions {
        var isVisible = true
    }

    val hud = HudOptions()

    /** When the app last asked to bind a landscape to the geo location; 0 when never. */
    var lastGeoLandscapeBindingRequestTimestamp = 0L
        set(value) {
            if (field == value) return
            field = value
            changed()
        }

    override fun doReadJson(json: JsonObject?) {
        lastGeoLandscapeBindingRequestTimestamp = json?.get("lastGeoLandscapeBindingRequestTimestamp")?.jsonPrimitive?.longOrNull ?: 0L
        hud.isVisible = json?.get("hudVisible")?.jsonPrimitive?.booleanOrNull ?: true
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["lastGeoLandscapeBindingRequestTimestamp"] = JsonPrimitive(lastGeoLandscapeBindingRequestTimestamp)
        map["hudVisible"] = JsonPrimitive(hud.isVisible)
    }
}
