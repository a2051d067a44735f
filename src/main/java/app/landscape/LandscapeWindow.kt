package app.landscape

import landscape.LandscapeContent
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * A window's landscape: it puts the landscape into the window's [host] nest, under the landscape
 * context ([content]) it shows in, and takes it out again; a window keeps its own settings with it
 * (the overrides).
 */
abstract class LandscapeWindow(val host: LandscapeNest, val content: LandscapeContext) {
    var landscape: LandscapeContent? = null
        private set

    open fun attachLandscape(landscape: LandscapeContent) {
        this.landscape = landscape
        host.landscape = landscape
        updateContextFlags()
    }

    open fun detachLandscape() {
        landscape = null
    }

    /** The context's flags follow the window's settings. */
    open fun updateContextFlags() {
    }

    /** What the window shows behind the landscape. */
    abstract fun createBackground(): Any
}
