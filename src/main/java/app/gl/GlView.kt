package app.gl

import app.preload.AppWindow
import app.preload.PreloadTask
import app.preload.SceneState
import host.HudActions
import host.LandscapeHost
import rs.core.log
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MpRenderer
import rs.lib.mp.pixi.Stage
import waitscreen.WaitScreenController
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * A window's GL side, made on the GL thread once the surface exists: the renderer and its stage,
 * the window's scene state (location and moment), the page layer ([ui]) and, once the preload is
 * applied, the [landscapeHost].
 */
class GlView(val window: AppWindow, val renderer: MpRenderer, private val actions: HudActions) {
    val stage: Stage
        get() = renderer.stage
    val threadController: ThreadController
        get() = renderer.thread
    lateinit var waitScreenController: WaitScreenController
    val sceneState = SceneState(window.getClientItem())
    val ui = WindowUi(this)
    lateinit var landscapeHost: LandscapeHost

    /**
     * The window's HUD view over the landscape.
     */
    val screen: app.preload.Hud
        get() = window.getHud()

    val winbook: app.preload.Hud
        get() = screen

    /** The host of the window's landscape scene. */
    val sceneHost: LandscapeHost
        get() = landscapeHost

    /** The part of the stage clear of the system bars (the window's safe insets). */
    val safeArea: rs.lib.mp.pixi.Rectangle
        get() = rs.lib.mp.pixi.Rectangle(0f, window.safeInsetTop.toFloat(), stage.width, stage.height - window.safeInsetTop - window.safeInsetBottom)

    /** The view of the landscape the host shows. */
    val sceneView: landscape.LandscapeView
        get() = landscapeHost.landscape.view

    /** The host of the landscape (its content, [LandscapeHost.landscape]). */
    val landscapeView: LandscapeHost
        get() = landscapeHost

    /** The renderer, which runs the frames. */
    val frameController: MpRenderer
        get() = renderer

    fun getWaitScreen() = waitScreenController.screen

    fun getMainScreen(): app.preload.Hud = screen

    /**
     * The frame loop that runs the window's game: active while the GL ticker is not paused.
     */
    val gameRunner = GameRunner()

    inner class GameRunner {
        val isActive: Boolean
            get() = !renderer.ticker.isPaused()
    }

    /**
     * The view is gone with its disposed window.
     */
    fun isRemoved(): Boolean = window.getDisposed()

    /**
     * Puts the preloaded landscape on the stage in a new nest, with the page layer over it, and
     * takes the wait screen away.
     */
    fun applyPreload(task: PreloadTask) {
        threadController.checkThread()
        val landscape = task.landscape
        if (landscape.info == null) landscape.info = LandscapeInfoCollection.getOrNull(task.landscapeId)
        landscapeHost = LandscapeHost(window, stage, sceneState, actions)
        // The HUD makes the nest the landscape shows in, under its controls.
        val hud = window.getHud()
        hud.name = "hud"
        (stage.contentManager.holder ?: stage).addChild(hud)
        hud.initialize(task)
        landscapeHost.nest = hud.landscapeNest
        stage.addChild(ui.rootPage)
        waitScreenController.hide()
        log("GlView.applyPreload(), landscape=" + task.landscapeId)
    }
}
