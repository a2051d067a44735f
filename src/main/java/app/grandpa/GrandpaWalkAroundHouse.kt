/*
 * Debug actor that starts grandpa at route node 2 and walks him around the house with no end. Each
 * time the command queue runs dry, onCommandsEmpty queues command 1 with ten parameters in a fixed
 * order, so the same tour repeats. Movement uses NO_INERTIA, debug logging is on, and the umbrella
 * animation starts with the actor.
 */
package app.grandpa

import rs.core.p
import app.core.DebugFlags
import app.actor.SpineActor

class GrandpaWalkAroundHouse : GrandpaHomeActor {

    companion object {
    }

    constructor(controller: SceneController, actor: SpineActor) : super("grandpa_walk_around_house", controller, actor, 0) {

        this.setMoveMode(InertiaMode.NO_INERTIA)
        this.setDebug(true)
    }

    override fun setState(newState: Int, param: Int) {
        if (DebugFlags.enabled && this.isDebug()) {
            p("===" + this.actor.getName() + ".setState(" + this.getCmdName(newState) + ", " + param + ")")
        }

        super.setState(newState, param)
    }

    override fun onCommandsEmpty() {
        this.addCmd(1, 9)
        this.addCmd(1, 12)
        this.addCmd(1, 14)
        this.addCmd(1, 15)
        this.addCmd(1, 10)
        this.addCmd(1, 11)
        this.addCmd(1, 13)
        this.addCmd(1, 20)
        this.addCmd(1, 3)
        this.addCmd(1, 2)
    }

    override fun onInit() {
        this.addCmd(1001, 0)
        this.addCmd(1002, 0)
        this.addCmd(502, 0)
        val p = this.getRouteGraph().getNode(2).getPosition()
        this.actor.setWorldX(p.values()[0])
        this.actor.setWorldZ(p.values()[1])
        super.onInit()

    }

    override fun onActorStart() {
        super.onActorStart()
        this.playUmbrellaAnimation()
    }

}
