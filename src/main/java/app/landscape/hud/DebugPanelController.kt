package app.landscape.hud

import app.core.DebugFlags
import host.LandscapeHost
import text.TextField

/**
 * In debug builds, a line of debug text (the stage's object count) at the top of the HUD.
 */
class DebugPanelController(private val view: LandscapeHost) {
    private var text: TextField? = null

    fun start() {
        if (!DebugFlags.isDebug) return
        val field = TextField(view.stage.uiManager.fontStyle)
        field.name = "debugPanel"
        field.text = "debug"
        view.screen.addChild(field)
        text = field
    }

    fun release() {
        text?.dispose()
        text = null
    }
}
