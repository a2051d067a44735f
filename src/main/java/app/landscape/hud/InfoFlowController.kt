package app.landscape.hud

import app.control.Control

/**
 * Lays out the flow of info items (alerts, hints) under the header for the HUD's size mode.
 */
class InfoFlowController(val screen: LandscapeHudView) {
    val view = Control()

    fun updateLayout() {
        view.invalidate()
    }
}
