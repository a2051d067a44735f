package app.landscape.hud

import app.control.Control

/**
 * Lays out the buttons of the landscape's own views for the HUD's size mode.
 */
class LandscapeViewButtonsController(val screen: LandscapeHudView) {
    val view = Control()

    fun updateLayout() {
        view.invalidate()
    }
}
