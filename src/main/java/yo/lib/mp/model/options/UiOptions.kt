/*
 * Holds UI options as a tree of options groups. "ui" holds two fields of its own plus the Hud
 * child, and Hud holds the inspector child; the children are attached with addChild in init
 * blocks. Each group reads and writes only its own keys. Each property setter calls changed() only
 * when the new value differs from the current one.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import yo.core.options.OptionsGroup

object UiOptions : OptionsGroup("ui") {
    /** A shown-or-hidden part of the HUD. */
    open class VisibilityOptions(name: String) : OptionsGroup(name) {
        /**
         * The initializer sets the backing field directly, so the default does not call changed().
         */
        var isVisible = true
            set(value) {
                if (field == value) return
                field = value
                changed()
            }

        override fun doReadJson(json: JsonObject?) {
            // A missing or non-boolean "visible" means shown, which matches the default.
            isVisible = json?.get("visible")?.jsonPrimitive?.booleanOrNull ?: true
        }

        override fun doWriteJson(map: MutableMap<String, JsonElement>) {
            // Written even when true, so every group's JSON carries its "visible" key.
            map["visible"] = JsonPrimitive(isVisible)
        }
    }

    /** The HUD: shown, or swiped away; its weather [inspector] panel. */
    object Hud : VisibilityOptions("hud") {
        val inspector = VisibilityOptions("inspector")

        init {
            addChild(inspector)
        }
    }

    /**
     * The same object as Hud, exposed as a property.
     */
    val hud = Hud

    /** Whether the landscape's action buttons show. */
    var areLandscapeActionsVisible = false
        set(value) {
            if (field == value) return
            field = value
            changed()
        }

    /**
     * Init blocks and initializers run in the order they are written, so Hud is attached between
     * the two field initializers; neither initializer calls changed().
     */
    init {
        addChild(Hud)
    }

    /** When the app last asked to bind a landscape to the geo location; 0 when never. */
    var lastGeoLandscapeBindingRequestTimestamp = 0L
        set(value) {
            if (field == value) return
            field = value
            changed()
        }

    override fun doReadJson(json: JsonObject?) {
        // Missing keys go back to 0 and false through the setters, so a read that alters a value
        // calls changed().
        lastGeoLandscapeBindingRequestTimestamp = json?.get("lastGeoLandscapeBindingRequestTimestamp")?.jsonPrimitive?.longOrNull ?: 0L
        areLandscapeActionsVisible = json?.get("areLandscapeActionsVisible")?.jsonPrimitive?.booleanOrNull ?: false
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["lastGeoLandscapeBindingRequestTimestamp"] = JsonPrimitive(lastGeoLandscapeBindingRequestTimestamp)
        map["areLandscapeActionsVisible"] = JsonPrimitive(areLandscapeActionsVisible)
    }
}
