/*
 * Starts the actor 160 along X from route node 5, facing direction 1, and queues 1013, three 1012
 * steps and 1014 once; an empty queue adds nothing more.
 */
package app.cat

import app.actor.SpineActor

class PlayerIntroScript(actor: SpineActor) : CatActor(actor) {
    init {
        setDebug(true)
    }

    override fun onActorStart() {
        setFacingDirection(1)
        resetPose()

        val pos = routeGraph.getNode(5).getPoint()
        this.actor.worldX = pos.toArray()[0] + 160
        this.actor.worldZ = pos.toArray()[1]

        addImmediateCmd(1013)
        addCmd(1012, 0)
        addCmd(1012, 1)
        addCmd(1012, 2)
        addImmediateCmd(1014)

        super.onActorStart()
    }

    override fun onCommandsEmpty() {
        // do nothing
    }
}
