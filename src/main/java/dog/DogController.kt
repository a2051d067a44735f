package dog

import app.actor.SpineActor
import rs.lib.mp.gl.actor.ActorScript

/**
 * The dog's script: its idle round ([startDefault]) or its action ([startAction]), the dog's [mode].
 */
class DogController(val spineActor: SpineActor) : ActorScript(spineActor) {
    var mode = "default"
        private set

    fun startDefault() {
        mode = "default"
    }

    fun startAction() {
        mode = "action"
    }
}
