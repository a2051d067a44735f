package app.landscape.hud

import app.control.Control

/**
 * Lays out the time indicator over the time bar for the HUD's size mode.
 */
class TimeIndicatorController(val screen: LandscapeHudView) {
    val view = Control()

    fun updateLayout() {
        view.invalidate()
    }
}
