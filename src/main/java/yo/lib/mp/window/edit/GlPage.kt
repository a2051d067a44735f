/*
 * Base for edit pages whose start and finish are moved onto the GL thread. doStart and doFinish
 * post glStart and glFinish, which set isGlRunning before running the subclass hooks. The screen
 * accessors reach the main HUD view through the host window's GL root. layout and
 * onAfterScreenLayout check that they run on the GL thread.
 */
package yo.lib.mp.window.edit

import app.landscape.hud.LandscapeHudView
import landscape.LandscapeContent
import app.landscape.LandscapeNest
import rs.lib.mp.pixi.ColorBox as Quad

abstract class GlPage(val title: String) : Page() {
    var isGlRunning: Boolean = false
    val glass: Quad
        get() = screen.glass

    protected val landscape: LandscapeContent
        get() = screen.getLandscape()

    protected val landscapeNest: LandscapeNest
        get() = screen.getNest()

    val screen: LandscapeHudView
        get() = getHost().getWin().getGlRoot().getMainScreen()


    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }


    fun layout() {
        getGlThreadController().checkThread()
        doLayout()
    }

    protected open fun doGlFinish() {}
    protected open fun doGlStart() {}


    override fun doFinish() {
        // Because this is posted, isGlRunning stays true until the queued glFinish runs, not when
        // doFinish returns.
        getGlThreadController().post { glFinish() }
    }

    override fun doStart() {
        getGlThreadController().post { glStart() }
    }

    protected open fun doLayout() {

    }

    fun onAfterScreenLayout() {
        getGlThreadController().checkThread()
        layout()
    }
}
