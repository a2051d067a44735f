package props

import app.actor.SpineActor
import app.scene.HomeLandscape
import landscape.LandscapeView
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The house door of the village (the "door_spn" actor in the village's layer). A tap opens a closed door and
 * closes an open one; the characters' home in/out scenes play the door's animations, and actors
 * waiting at the door (WAIT_DOOR) wait until it is open.
 */
class DoorController(private val view: LandscapeView) {
    private val door: SpineActor?
        get() = ((view.landscape as HomeLandscape).life.container.getChildByName("door_spn") as? SpineActor)
            ?.takeIf { it.spineObject.isLoaded() }

    /** Open while the door's current animation is an opening one ("open", "open_home_out"...). */
    fun isOpen(): Boolean = door?.spineObject?.state?.getCurrent(0)?.animationName?.startsWith("open") == true

    fun handleTap() {
        transition(if (isOpen()) "close" else "open", 1f)
    }

    /** Starts the door's animation [name] at once; null when the door is not loaded yet. */
    fun transition(name: String, timeScale: Float): SpineTrackEntry? {
        val spineObject = door?.spineObject ?: return null
        spineObject.isPlaying = true
        return spineObject.state.setAnimation(0, name, false).also { it.timeScale = timeScale }
    }

    /** Queues the door's animation [name] after the current one. */
    fun playAnimation(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry? {
        val spineObject = door?.spineObject ?: return null
        return spineObject.state.addAnimation(0, name, loop, 0f).also { it.timeScale = timeScale }
    }
}
