package dd

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

/**
 * The sheets of a WaterSprite, clipped to [rect]: its main [sheet], the sheets mirrored in its
 * [reflections], and the display object its water reflects ([reflection]).
 */
class WaterSheets {
    var rect: Rectangle? = null
    var sheet: WaterMSheet? = null
        private set
    val reflections = ArrayList<WaterMSheet>()
    var reflection: DisplayObject? = null

    fun addSheet(value: WaterMSheet) {
        sheet = value
    }

    fun addReflection(value: WaterMSheet) {
        reflections.add(value)
    }
}
