package stage

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Stage

/**
 * Keeps the stage's content layer: install() puts it at the bottom of the stage.
 */
class ContentManager(private val stage: Stage) {
    var holder: Container? = null
        private set

    /** The landscape view installed as the content, if the content is one. */
    val landscapeView: landscape.LandscapeView?
        get() = holder as? landscape.LandscapeView

    fun install(value: Container) {
        holder?.let { stage.removeChild(it) }
        holder = value
        stage.addChildAt(value, 0)
    }
}
