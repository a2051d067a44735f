package kj

import app.landscape.LandscapeNest
import app.landscape.hud.WallpaperLandscapePanel
import app.preload.SceneState
import ee.LoadMonitor
import landscape.LandscapeContent
import rs.core.event.DeltaEvent
import rs.core.event.ObservableValue
import rs.core.task.Task2
import rs.lib.mp.pixi.MpRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The wallpaper's GL view over [renderer]: its stage, the landscape nest that shows the scene
 * ([scene]), the tasks it runs ([controller]) and whether its preload is over ([loadState]).
 * The nest is made on the GL thread by [setup].
 */
class ViewController(val renderer: MpRenderer) {
    val stage: Stage
        get() = renderer.stage
    val controller = Controller()
    val scene = Scene()
    val loadState = LoadState()
    private var nest: LandscapeNest? = null
    private var model: SceneState? = null
    private var panel: WallpaperLandscapePanel? = null

    fun setup(context: LandscapeContext, model: SceneState) {
        renderer.thread.checkThread()
        val nest = LandscapeNest(context)
        stage.addChild(nest)
        this.nest = nest
        this.model = model
    }

    fun onPreloadFinished() {
        loadState.loaded = true
    }

    /**
     * Shows the preloaded [landscape] with the landscape panel over it (seen only in debug).
     */
    fun showLandscape(landscape: LandscapeContent) {
        val nest = requireNest()
        nest.landscape = landscape
        if (panel == null) {
            panel = WallpaperLandscapePanel(nest).also { stage.addChild(it) }
        }
        controller.loadMonitor.setValue(true)
    }

    private fun requireNest(): LandscapeNest = checkNotNull(nest) { "ViewController.setup() was not called" }

    inner class Controller {
        /**
         * True once the view shows its first landscape.
         */
        val loadMonitor = LoadMonitor()
        val onLandscapeContextChange: ObservableValue<DeltaEvent>
            get() = requireNest().context.onChange
        val onDisplayChange = ObservableValue<Any?>()

        /**
         * Runs [task] on the GL thread ([force]: the landscapes of this build have no opening
         * action to skip).
         */
        fun runTask(task: Task2, force: Boolean) {
            renderer.thread.checkThread()
            if (!task.isRunning && !task.isFinished) task.start()
        }

        /**
         * The scene shows the current moment again, and the display is redrawn.
         */
        fun updateView() {
            scene.refresh()
            onDisplayChange.dispatch(null)
        }
    }

    inner class Scene {
        val renderer = SceneRenderer()
        val landscape: LandscapeContent
            get() = requireNest().landscape

        fun refresh() {
            model?.refresh()
        }
    }

    /**
     * The scene's frames: while a sleep is requested the GL ticker is paused (the scene stands still).
     */
    inner class SceneRenderer {
        val renderContext: LandscapeNest
            get() = requireNest()
        private var sleepCount = 0

        val isSleeping: Boolean
            get() = sleepCount > 0

        fun requestSleep() {
            sleepCount++
            renderer.ticker.setPaused(true)
        }

        fun releaseSleep() {
            if (sleepCount == 0) return
            sleepCount--
            if (sleepCount == 0) renderer.ticker.setPaused(false)
        }
    }

    class LoadState {
        var loaded = false

        fun isLoaded(): Boolean = loaded
    }
}
