package app.actor

import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject

/**
 * Base class for actors that play animations on a display object.
 */
abstract class ActorBase(private val body: DisplayObject) {
    val eventDispatcher = EventDispatcher()

    /**
     * breakAfter defaults to false, so callers may omit it.
     */
    abstract fun setAnimation(track: Int, name: String, loop: Boolean, breakAfter: Boolean = false)
}
