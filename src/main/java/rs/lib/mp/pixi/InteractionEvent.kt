package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * A tap on an interactive object, carrying the motion event that ended it.
 */
class InteractionEvent(val motionEvent: MotionEvent) : Event("tap")
