package app.landscape.hud

import app.control.Control
import rs.lib.mp.pixi.ColorBox

/**
 * The forecast panel of the HUD and the [hitArea] that takes its touches.
 */
class ForecastPanelController(val screen: LandscapeHudView) {
    val panel = Control().apply { name = "forecastPanel" }
    val hitArea = ColorBox().apply { isInteractive = true }
}
