package swipe

import rs.core.event.Event

/**
 * A swipe begins: a drag, or a tap, which toggles the state.
 */
class SwipeEvent(private val toggle: Boolean) : Event("swipeStart") {
    fun isToggle(): Boolean = toggle
}
