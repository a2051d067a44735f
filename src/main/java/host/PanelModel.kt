package host

import rs.core.event.Signal
import rs.core.thread.ThreadController

/**
 * The panels the screen shows over the landscape: the primary one (the HUD's controls, which a
 * swipe hides) and a secondary one (a panel opened over the HUD). Each change is told on
 * [primaryEvent] or [secondaryEvent]; panels over the landscape act on it on [threadController].
 */
class PanelModel(val threadController: ThreadController) {
    val primaryEvent = Signal()
    val secondaryEvent = Signal()

    var isPrimaryVisible = true
        set(value) {
            if (field == value) return
            field = value
            primaryEvent.dispatch()
        }

    var isSecondaryVisible = true
        set(value) {
            if (field == value) return
            field = value
            secondaryEvent.dispatch()
        }

    fun isPanelVisible(): Boolean = isPrimaryVisible && isSecondaryVisible
}
