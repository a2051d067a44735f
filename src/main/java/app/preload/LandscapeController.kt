package app.preload

import app.landscape.LandscapeNest
import host.LandscapeHost
import landscape.LandscapeContent
import rs.lib.mp.pixi.MpRenderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Puts the window's landscape into the HUD's nest (through the window's landscape); [release] takes
 * it out again.
 */
class LandscapeController(val view: LandscapeHost, val landscapeNest: LandscapeNest, val renderer: MpRenderer) {
    val context: LandscapeContext
        get() = landscapeNest.context

    /** The window's landscape: it keeps the window's settings (the egg hunt's) with the landscape. */
    val windowLandscape = WindowLandscape(view.window.glView, landscapeNest, landscapeNest.context)

    fun getNest(): LandscapeNest = landscapeNest

    fun attachLandscape(landscape: LandscapeContent) {
        windowLandscape.attachLandscape(landscape)
    }

    fun release() {
        windowLandscape.detachLandscape()
        landscapeNest.resetLandscape()
    }
}
