package landscape

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The display of a landscape: a container on the renderer's stage that holds its parts' display
 * objects and its actors. The parts under [rootPart] are attached while the view is on the stage.
 */
class LandscapeView(val landscape: LandscapeContent) : Container() {
    val renderer: MpRenderer get() = landscape.renderer
    val context: LandscapeContext get() = landscape.context
    val projection = Projection()
    val rootPart = LandscapePart("root").also { it.setLandscape(landscape) }
    private val camera = LandscapeCamera()

    fun getCamera(): LandscapeCamera = camera

    /** The view fills its stage: the surface's width, 0 off the stage. */
    val width: Float get() = stage?.width ?: 0f

    class Projection {
        var pixelsPerMeter = 100f
    }

    override fun doStageAdded() {
        rootPart.attach()
    }

    override fun doStageRemoved() {
        rootPart.detach()
    }

    override fun doDispose() {
        rootPart.dispose()
        super.doDispose()
    }

    internal fun onPlayChange(play: Boolean) {
        forEachActor(this) { it.onPlayChange(play) }
    }

    private fun forEachActor(c: Container, block: (LandscapeActor) -> Unit) {
        for (child in c.children.toList()) {
            if (child is LandscapeActor) block(child)
            if (child is Container) forEachActor(child, block)
        }
    }
}
