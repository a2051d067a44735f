package app.base

import host.LandscapeHost
import rs.lib.mp.pixi.Container

/**
 * The HUD's box for the landscape's events (eggs, surprises): the objects put in it are
 * disposed with it.
 */
class EventBox(val view: LandscapeHost) : Container() {
    /**
     * The landscape's events step aside while a game runs over it.
     */
    fun applyGameState(playing: Boolean) {
        visible = !playing
    }
}
