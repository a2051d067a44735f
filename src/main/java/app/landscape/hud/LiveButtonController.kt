package app.landscape.hud

import app.control.Control

/**
 * Lays out the live button, which takes the HUD back to the current time for the HUD's size mode.
 */
class LiveButtonController(val screen: LandscapeHudView) {
    val view = Control()

    fun updateLayout() {
        view.invalidate()
    }
}
