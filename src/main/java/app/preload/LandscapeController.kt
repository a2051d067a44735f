package app.preload

import app.landscape.LandscapeNest
import host.LandscapeHost
import landscape.LandscapeContent
import rs.lib.mp.pixi.MpRenderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Puts the window's landscape into the HUD's nest; [release] takes it out again.
 */
class LandscapeController(val view: LandscapeHost, val landscapeNest: LandscapeNest, val renderer: MpRenderer) {
    val context: LandscapeContext
        get() = landscapeNest.context

    fun attachLandscape(landscape: LandscapeContent) {
        landscapeNest.landscape = landscape
    }

    fun release() {
        landscapeNest.resetLandscape()
    }
}
