package dog

import app.actor.SpineActor
import app.dog.EntranceWalker
import rs.lib.mp.gl.actor.ActorController
import script.Script

/**
 * The dog's script as the village runs it: it runs the dog ([EntranceWalker]) and takes the
 * village's requests, its idle round ([startDefault]), a bark ([startAction]) and the grandpa's
 * fetch game ([setMode] 3), as the dog's [mode].
 */
class DogController(val spineActor: SpineActor) : ActorController(spineActor) {
    var mode = 0
        private set

    override fun onActivate() {
        runScript(EntranceWalker(spineActor, 0))
    }

    @JvmName("getActiveScriptFn") fun getActiveScript(): Script? = activeScript

    fun setMode(value: Int) {
        mode = value
    }

    fun startDefault() = setMode(0)

    fun startAction() {
        setMode(1)
        (activeScript as? EntranceWalker)?.addCmd(1022)
    }
}
