/*
 * Debug actor that places grandpa at route node 23, queues commands 12 and 11, and then stays
 * idle, because onCommandsEmpty queues nothing. The mode and mood arguments go unused: the
 * superclass always gets mode 1, and pickSceneIndex always returns 2.
 */
package app.grandpa

import app.mood.MoodIndicator
import app.actor.SpineActor
import app.core.DebugFlags
import rs.core.p

class GrandpaTestbed(controller: SceneController, actor: SpineActor, mood: MoodIndicator, mode: Int) : GrandpaHomeActor("grandpa_testbed", controller, actor, 1) {
    private var stateIndex = 1

    companion object {

    }

    init {
        this.setDebug(true)
    }

    override fun setState(newState: Int, param: Int) {
        if (DebugFlags.enabled && this.isDebug()) {
            p("===" + this.actor.getName() + ".setState(" + this.getCmdName(newState) + ", " + param + ")")
        }

        super.setState(newState, param)
    }

    override fun pickSceneIndex(): Int {
        return 2
    }

    override fun onCommandsEmpty() {
    }

    override fun onInit() {
        this.pushCmd(1001)
        this.pushCmd(1002)
        val p = this.getRouteGraph().getNode(23).getPosition()
        this.actor.setWorldX(p.values()[0])
        this.actor.setWorldZ(p.values()[1])
        this.addCmd(12, -50)
        this.addCmd(11, 29)
        super.onInit()

    }

}
