package ui

import rs.lib.mp.pixi.Container
import stage.ContentManager

/**
 * The stage layer the landscape and its HUD are placed in, under the wait screen.
 */
class LandscapeContentHolder(val manager: ContentManager) : Container() {
    init {
        name = "LandscapeContentHolder"
    }
}
