package landscape.ui

import app.landscape.hud.LandscapeHudView
import rs.core.event.Signal

/**
 * A panel of a HUD screen: it is shown or not by the screen's state ([updateLayoutState]), and
 * [updateSignal] tells the screen when that changes.
 */
abstract class ScreenPanel(protected val screen: LandscapeHudView) {
    val updateSignal = Signal()

    /** Whether the panel shows; set by [updateLayoutState] and its overrides. */
    open var isVisible: Boolean = false

    /** The base shows the panel while the screen shows. */
    open fun updateLayoutState() {
        isVisible = screen.isVisible
    }
}
