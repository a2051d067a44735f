package app.grandpa

import app.actor.SpineActor
import app.mood.MoodIndicator

/**
 * The grandpa goes out to see the horse: out of the house door, along the route to the horse's
 * pasture, a while with it, and home again (SceneController runs it only when the village has a
 * horse).
 */
class GrandpaHorseAction(controller: SceneController, actor: SpineActor, private val mood: MoodIndicator, index: Int = 0) :
    GrandpaHomeActor("grandpa_horse", controller, actor, index) {

    override fun onCommandsEmpty() {
    }

    override fun onEnter() {
        val pasture = worldModel.pastureNodes.firstOrNull() ?: 2
        addCmdAfter(18)
        addCmd(501, 1)
        addRouteNodes(2, pasture)
        // A good mood keeps him longer with the horse: 5 to 10 s.
        addCmd(2, (5000 + 5000 * mood.getMood()).toInt())
        addRouteNodes(pasture, 2)
        addCmdAfter(18)
        addCmd(500, 0)
        addCmd(5, 0)
        super.onEnter()
    }
}
