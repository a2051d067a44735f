package app.landscape

import landscape.LandscapeContent
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * A window's landscape: it puts the landscape into the window's [host] nest, under the landscape
 * context ([content]) it shows in, and takes it out again; a window keeps its own settings with it
 * (the overrides).
 */
abstract class LandscapeWindow(val host: LandscapeNest, val content: LandscapeContext) {
    @get:JvmName("landscapeValue")
    var landscape: LandscapeContent? = null
        private set

    fun getLandscape(): LandscapeContent = checkNotNull(landscape) { "No landscape attached" }

    /** The scenes shown over the window's landscape. */
    val scenes = ArrayList<BaseScene>()

    fun addScene(scene: BaseScene) {
        scenes.add(scene)
        landscape?.takeIf { it.isViewSet }?.view?.addChild(scene)
    }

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
