package copyright

import app.landscape.hud.LandscapeHudView
import text.TextField

/**
 * The line at the bottom of the HUD naming the landscape and its author.
 */
class CopyrightBar(private val screen: LandscapeHudView) {
    val text = TextField(screen.requireStage().uiManager.compactFontStyle)

    init {
        text.name = "copyright"
        text.text = screen.landscape.info?.id ?: ""
        screen.addChild(text)
    }
}
