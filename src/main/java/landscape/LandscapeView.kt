package landscape

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MpRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The display of a landscape: a container on the renderer's stage that holds its actors.
 */
class LandscapeView(val landscape: LandscapeContent) : Container() {
    val renderer: MpRenderer get() = landscape.renderer
    val context: LandscapeContext get() = landscape.context
    val projection = Projection()

    class Projection {
        var pixelsPerMeter = 100f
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
