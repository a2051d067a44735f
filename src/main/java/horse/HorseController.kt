package horse

import app.actor.SpineActor
import app.horse.PastureHorse
import app.scene.HomeLandscape
import rs.lib.mp.gl.actor.ActorScript

/**
 * The horse's script: [startAction] sends the horse out as a [PastureHorse] of a start type (0, 1
 * and 6 alone, 2 and 3 with a cart, 4 and 5 with a sleigh, the grandpa riding); it is walking
 * until the horse has left after its time.
 */
class HorseController(val spineActor: SpineActor) : ActorScript(spineActor) {
    private var horse: PastureHorse? = null
    private var riding = false

    fun startAction(startType: Int, force: Boolean) {
        if (isWalking() && !force) return
        finishAction()
        val next = PastureHorse(spineActor, startType)
        horse = next
        riding = startType in 2..5
        next.onFinishSignal.add { if (horse === next) finishAction() }
        runScript(next)
    }

    /** The horse is back at its pasture: the one out is put away. */
    fun finishAction() {
        val out = horse ?: return
        horse = null
        riding = false
        out.dispose()
    }

    fun isWalking(): Boolean = horse != null

    fun isRiding(): Boolean = riding

    /** The grandpa takes a ride: the horse comes out with the cart (or the sleigh in winter); false ends it. */
    fun setRiding(value: Boolean) {
        if (value == riding) return
        if (value) {
            (spineActor.landscapeView.getLandscape() as HomeLandscape).getVillage().runScriptAction("cart")
        } else {
            finishAction()
        }
    }

    fun stopRiding() = setRiding(false)
}
