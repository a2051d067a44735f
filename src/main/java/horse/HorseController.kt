package horse

import app.actor.SpineActor
import rs.lib.mp.gl.actor.ActorScript

/**
 * The horse's script: [startAction] sends the horse out in a start type (0, 1 and 6 alone, 2 and 3
 * with a cart, 4 and 5 with a sleigh); while out it is walking, and the grandpa may ride it.
 */
class HorseController(val spineActor: SpineActor) : ActorScript(spineActor) {
    var startType = -1
        private set
    private var riding = false

    fun startAction(startType: Int, force: Boolean) {
        if (isWalking() && !force) return
        this.startType = startType
    }

    /** The horse is back at its pasture. */
    fun finishAction() {
        startType = -1
        riding = false
    }

    fun isWalking(): Boolean = startType >= 0

    fun isRiding(): Boolean = riding

    fun setRiding(value: Boolean) {
        riding = value
    }

    fun stopRiding() = setRiding(false)
}
