package landscape

import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The layer mirrored in a landscape's water: the things it reflects ([items], the sky among them).
 */
class ReflectionLayer(val context: LandscapeContext) : Container() {
    val items = ArrayList<Any>()

    init {
        name = "reflection"
    }

    fun add(item: Any) {
        items.add(item)
    }

    fun remove(item: Any) {
        items.remove(item)
    }

    /** A display object mirrored in the water, at its own [alpha]. */
    class Item(val target: rs.lib.mp.pixi.DisplayObject) {
        private var alpha = 1f

        fun getAlpha(): Float = alpha

        fun setAlpha(value: Float) {
            alpha = value
        }
    }
}
