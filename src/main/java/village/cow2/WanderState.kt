/*
 * Walks the actor through random picks from wanderIndices via command 14, starting with 8. When
 * the command queue empties after more than 60 elapsed, it queues the same closing commands that
 * MilkState uses.
 */
package village.cow2

import app.actor.SpineActor
import rs.core.p as printLog
import app.core.DebugFlags

class WanderState(controller: CowController, actor: SpineActor, i: Int = 0) :
    GrandmaBase("grandma_wander", controller, actor,i) {

    /**
     * Candidates for command 14; each is drawn with equal chance whenever the queue empties.
     */
    private val wanderIndices = arrayOf(
        15,
        11,
        34,
        8,
        5,
        1,
        18,
        9
    )

    override fun setState(i: Int, i1: Int) {
        if (DebugFlags.isDebug && isLogEnabled()) {
            printLog("===" + actor.getName() + ".setState(" + getCmdName(i) + ", " + i1 + ")")
        }
        if (i < 2000) {
            super.setState(i, i1)
            return
        }
        setCurrentState(i)
        setStateParam(i1)
    }

    override fun onCommandsEmpty() {
        // Until elapsed passes 60, each empty queue adds one more random pick, so the wander
        // continues.
        if (elapsed > 60f) {
            addCmd(14, 2)
            pushCmd(18)
            pushCmd(500)
            pushCmd(5)
        } else {
            addCmd(14, wanderIndices.random())
        }
    }

    override fun onEnter() {
        pushCmd(1000)
        // Without flag 1, she first runs command 18 and then command 501 with 1 before the wander
        // begins.
        if (!testFlag(1)) {
            pushCmd(18)
            addCmd(501, 1)
        }
        addCmd(14, 8)
        super.onEnter()
    }




    companion object
}
