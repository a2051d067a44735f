package app.landscape.hud

import app.core.AppContext
import assets.UiAssets
import host.LandscapeHost
import rs.lib.mp.ui.UiButton

/** The HUD button of the landscape: a tap opens the landscape organizer, whose pick the window shows. */
class LandscapeButton(private val view: LandscapeHost) : UiButton() {
    init {
        skinTemplate = view.screen.skinTemplate
        icon = UiAssets.instance.uiAtlas.getTexture("ic_landscape_white_24dp")
    }

    override fun onPressed() {
        AppContext.mainThreadController.post { view.window.openLandscapeOrganizer() }
    }
}
