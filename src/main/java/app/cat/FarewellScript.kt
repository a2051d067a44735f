/*
 * Places the actor at route node 34, offset 2 on Z, facing direction 1 with inertia off, and
 * refills the same fixed command list, ending in command 1011, whenever its queue is empty.
 */
package app.cat

import app.actor.SpineActor
import app.scene.WalkingActor

class FarewellScript(actor: SpineActor) : CatActor(actor) {
    init {
        setDebug(true)
    }

    override fun onActorStart() {
        val pos = routeGraph.getNode(34).getPoint()
        // Index 0 of the node point gives world X and index 1 gives world Z.
        this.actor.worldX = pos.toArray()[0]
        this.actor.worldZ = pos.toArray()[1] + 2f
        setFacingDirection(1)
        setMoveMode(WalkingActor.InertiaMode.NO_INERTIA)
        resetPose()
        super.onActorStart()
    }

    override fun onCommandsEmpty() {
        addCmd(1, 9)
        addCmd(1, 12)
        addCmd(1, 14)
        addCmd(1, 15)
        addCmd(1, 10)
        addCmd(1, 11)
        addCmd(1, 13)
        addCmd(1, 20)
        addCmd(1, 3)
        addCmd(1, 2)
        addCmd(1011, 0)
    }
}
