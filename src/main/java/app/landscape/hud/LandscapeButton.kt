package app.landscape.hud

import rs.lib.mp.ui.UiButton

/** The HUD button of the landscape: it opens the landscape organizer. */
class LandscapeButton : UiButton()
