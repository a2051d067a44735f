package app.game

import app.gl.GlView
import rs.lib.mp.pixi.Container

/**
 * The stage layer a window's game is played on, over its landscape.
 */
class GameScreen(val view: GlView) : Container() {
    init {
        name = "GameScreen"
        view.stage.addChild(this)
    }
}
