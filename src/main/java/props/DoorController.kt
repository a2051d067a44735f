package props

import app.actor.SpineActor
import app.scene.HomeLandscape
import landscape.LandscapeView

/**
 * The house door of the village (the "door_spn" actor in the village's layer). A tap opens a
 * closed door and closes an open one; actors waiting at the door (WAIT_DOOR) wait until it is open.
 */
class DoorController(private val view: LandscapeView) {
    private val door: SpineActor?
        get() = ((view.landscape as HomeLandscape).life.container.getChildByName("door_spn") as? SpineActor)
            ?.takeIf { it.spineObject.isLoaded() }

    /**
     * The door lets an actor through (WAIT_DOOR): it is there and not opening or closing now (its
     * current animation has played out).
     */
    fun isOpen(): Boolean {
        val spineObject = door?.spineObject ?: return false
        val entry = spineObject.state.getCurrent(0) ?: return true
        return entry.isComplete || entry.isLoop
    }

    /** Plays the door's "open", or "close" when it is open; nothing while it is not loaded. */
    fun handleTap() {
        val spineObject = door?.spineObject ?: return
        spineObject.isPlaying = true
        val opened = spineObject.state.getCurrent(0)?.animationName?.startsWith("open") == true
        spineObject.state.setAnimation(0, if (opened) "close" else "open", false)
    }
}
