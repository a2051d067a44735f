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
}
