package landscape

import rs.lib.mp.pixi.Container

/**
 * A part with a display container of its own, named after it, which its children draw into.
 */
open class PartContainer @JvmOverloads constructor(name: String, layerName: String? = null) : LandscapePart(name, layerName) {
    val contentLayer = Container().also { it.name = name }

    override fun resolveContainer(): Container = contentLayer

    fun getContentContainer(): Container = contentLayer

    val root: Container get() = contentLayer

    override fun doAttach() {
        super.resolveContainer().addChild(contentLayer)
    }

    override fun doDetach() {
        contentLayer.parent?.removeChild(contentLayer)
    }
}
