package rs.lib.mp.gl.actor

import script.Script

/**
 * A script that drives one actor.
 */
open class ActorScript(open val actor: Actor) : Script()
