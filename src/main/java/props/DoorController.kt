package props

import app.actor.SpineActor
import landscape.LandscapeView

/**
 * The house door ("door_spn" in [view]): a tap opens or closes it, playing the door's "open" or
 * "close" animation; the walkers go in and out while it is open.
 */
class DoorController(private val view: LandscapeView) {
    private var open = false

    fun isOpen(): Boolean = open

    fun handleTap() {
        setOpen(!open)
    }

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        val door = view.getChildByNameOrNullRecursive("door_spn") as? SpineActor ?: return
        val spineObject = door.spineObject
        if (spineObject.isLoaded()) spineObject.state.setAnimation(0, if (value) "open" else "close", false)
    }
}
