package da

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import yo.core.options.OptionsGroup

/**
 * The wallpaper's options: whether the scene keeps clear of the system bars (insets) and the dark
 * glass under its texts.
 */
object WallpaperOptions : OptionsGroup("wallpaper") {
    val insets = Flag()
    private var darkGlass = false

    class Flag {
        var enabled = true

        fun isEnabled(): Boolean = enabled
    }

    fun isDarkGlass(): Boolean = darkGlass

    override fun doReadJson(json: JsonObject?) {
        insets.enabled = json?.get("insets")?.jsonPrimitive?.booleanOrNull ?: true
        darkGlass = json?.get("darkGlass")?.jsonPrimitive?.booleanOrNull ?: false
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["insets"] = JsonPrimitive(insets.enabled)
        map["darkGlass"] = JsonPrimitive(darkGlass)
    }
}
