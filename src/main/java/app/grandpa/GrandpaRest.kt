package app.grandpa

import app.actor.SpineActor

/**
 * The grandpa steps out of the house, rests by the door for a while and goes back in.
 */
class GrandpaRest(controller: SceneController, actor: SpineActor, index: Int = 0) :
    GrandpaHomeActor("grandpa_rest", controller, actor, index) {

    override fun onCommandsEmpty() {
    }

    override fun onEnter() {
        addCmdAfter(18)
        addCmd(501, 1)
        addCmd(2, 10000)
        addCmdAfter(18)
        addCmd(500, 0)
        addCmd(5, 0)
        super.onEnter()
    }
}
