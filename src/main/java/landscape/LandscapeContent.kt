package landscape

import rs.core.task.CompositeTask
import rs.lib.mp.pixi.MpRenderer
import rs.core.thread.ThreadController
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * A landscape's own code: init(context, dirPath) builds it on the renderer's thread (doInit sets
 * its [view] and makes the [spineManager] its skeletons load into); onLoadTasks adds what must
 * load before it shows.
 */
open class LandscapeContent {
    lateinit var context: LandscapeContext
        private set
    lateinit var view: LandscapeView
        private set
    var dirPath = ""
        private set
    var spineManager = 0L
    var isPlay = true
        private set
    var isDisposed = false
        private set

    /**
     * The app's record of this landscape (its id and manifest), set by whoever loads it.
     */
    var info: yo.lib.mp.model.landscape.LandscapeInfo? = null

    val renderer: MpRenderer get() = context.renderer
    val threadController: ThreadController get() = renderer.thread

    fun init(context: LandscapeContext, dirPath: String) {
        this.context = context
        this.dirPath = dirPath
        context.renderer.thread.checkThread()
        doInit()
    }

    fun setView(view: LandscapeView) {
        this.view = view
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        doPlayChange(value)
        if (::view.isInitialized) view.onPlayChange(value)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        doDispose()
        if (::view.isInitialized) view.dispose()
    }

    /**
     * Starts the landscape's surprise (an animation it plays once) named [name]; none by default.
     */
    open fun startSurprise(name: String) {
    }

    protected open fun doInit() {
    }

    protected open fun doDispose() {
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    open fun onLoadTasks(parent: CompositeTask) {
    }
}
