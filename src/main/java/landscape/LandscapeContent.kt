package landscape

import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.lib.mp.pixi.MpRenderer
import rs.lib.mp.pixi.UiAtlas
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import rs.core.thread.ThreadController
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * A landscape's own code: init(context, dirPath) builds it on the renderer's thread (doInit sets
 * its [view] and makes the [spineManager] its skeletons load into); onLoadTasks adds what must
 * load before it shows.
 */
open class LandscapeContent {
    @get:JvmName("contextValue")
    lateinit var context: LandscapeContext
        private set
    @get:JvmName("viewValue")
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
    @get:JvmName("infoValue") @set:JvmName("infoValue")
    var info: yo.lib.mp.model.landscape.LandscapeInfo? = null
        set(value) {
            if (field === value) return
            field?.onChange?.remove(infoListener)
            field = value
            value?.onChange?.add(infoListener)
            onChange.dispatch(value)
        }

    /** The info's changes (its apply()) reach [onInfoDelta] on the landscape's thread. */
    private val infoListener: (LandscapeInfoDelta) -> Unit = { delta -> threadController.post { if (!isDisposed) onInfoDelta(delta) } }

    /** Work to do on the landscape's thread after the current frame (a scene's next step). */
    val updates = Updates()

    inner class Updates {
        fun add(block: () -> Unit) = threadController.post(block)
    }

    fun getInfo(): yo.lib.mp.model.landscape.LandscapeInfo? = info
    fun info(): yo.lib.mp.model.landscape.LandscapeInfo = checkNotNull(info)

    fun requireInfo(): yo.lib.mp.model.landscape.LandscapeInfo = checkNotNull(info) { "No landscape info" }

    /** Dispatched when the landscape's [info] changes. */
    val onChange = rs.core.event.ObservableValue<Any?>()

    /** The landscape's info ([info], which its loader sets) under the name the landscape panels use. */
    val landscapeId: yo.lib.mp.model.landscape.LandscapeInfo
        get() = checkNotNull(info) { "LandscapeContent has no info" }

    /**
     * The landscape's load (its files and skeletons), started when the landscape is made active;
     * while it is active an error is held until the landscape is activated again by force.
     */
    val task: rs.core.task.LandscapeContentTask by lazy {
        val task = rs.core.task.LandscapeContentTask(this)
        task.onErrorSignal.add { e -> if (active) e.consume() }
        task.onFinishSignal.add { _ ->
            if (task.isSuccess && isViewSet) view.rootPart.forEachPart { it.onStart() }
            onReady.dispatch()
        }
        task
    }

    /** Dispatched when the landscape's load ([task]) has finished; a loaded landscape's parts have started (onStart). */
    val onReady = rs.core.event.Signal()

    fun isLoading(): Boolean = !task.isFinished
    private var active = false

    fun isActive(): Boolean = active

    /**
     * Activates the landscape: its load starts if it has not yet; with [force], a failed load tries
     * again. Deactivating lets a held error go, so a failed load ends.
     */
    fun setActive(value: Boolean, force: Boolean) {
        if (active == value && !force) return
        active = value
        val task = task
        val errorEvent = task.errorEvent
        if (!value) {
            if (task.isRunning && task.error != null && errorEvent != null) errorEvent.release()
            return
        }
        if (!task.isRunning && !task.isFinished) {
            task.start()
            return
        }
        if (force && task.isRunning && task.error != null && errorEvent != null) {
            checkNotNull(errorEvent.callback).onResult(true, true)
        }
    }

    /** The landscape's UI atlases (addChildToUi), disposed with it. */
    private val uiAtlases = ArrayList<UiAtlas>()
    private val watchedTasks = ArrayList<Task2>()

    val isViewSet: Boolean get() = ::view.isInitialized

    /** The orientation the landscape is shown in (0 landscape, 1 portrait). */
    var orientation = 0
    @get:JvmName("rendererValue")
    val renderer: MpRenderer get() = context.renderer

    fun getRenderer(): MpRenderer = renderer

    /** The handle of the manager the landscape's skeletons load into: [spineManager]. */
    fun getResourceManager(): Long = spineManager

    /** The air temperature at the landscape (°C). */
    val temperature: Float get() = context.getWeather().current.temperature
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

    fun getContext(): LandscapeContext = context

    fun getLandscapeView(): LandscapeView = view

    fun getView(): LandscapeView = view

    /** The root of the view's parts. */
    val rootPart: LandscapePart
        get() = view.rootPart

    fun getRoot(): LandscapePart = view.rootPart

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        doPlayChange(value)
        if (::view.isInitialized) view.onPlayChange(value)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        info?.onChange?.remove(infoListener)
        doDispose()
        uiAtlases.forEach { it.dispose() }
        watchedTasks.toList().forEach { if (it.isRunning) it.cancel() }
        active = false
        if (task.isRunning) task.cancel()
    }

    /**
     * Starts the landscape's surprise (an animation it plays once) named [name]; none by default.
     */
    open fun startSurprise(name: String) {
    }

    /**
     * Plays the landscape's animation named [name] (such as "daySwipe"); none by default.
     */
    open fun playAnimation(name: String) {
    }

    protected open fun doInit() {
    }

    /** Disposes the view with its parts; a landscape's own doDispose calls this before its checks. */
    protected open fun doDispose() {
        if (::view.isInitialized) view.dispose()
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    open fun onLoadTasks(parent: CompositeTask) {
    }

    /** Adds [atlas] to the landscape's UI; it is disposed with the landscape. */
    fun addChildToUi(atlas: UiAtlas) {
        uiAtlases.add(atlas)
    }

    /** The host resumes the landscape (its flags may have changed). */
    open fun onResumeFlags() {
    }

    /** The host is about to show the landscape's view: the landscape sets its layout. */
    open fun onPrepare() {
    }

    /** Gets the landscape ready for the screenshot [shotId], then runs [callback]. */
    open fun makeShot(shotId: String, callback: Runnable) {
        callback.run()
    }

    /** The sound track [trackId] of the moment has changed. */
    open fun onTrackChanged(trackId: String) {
    }

    /** The landscape's info (manifest and its custom settings) has changed. */
    open fun onInfoDelta(delta: LandscapeInfoDelta) {
    }

    /** The landscape's size in view units: its view's scene size. */
    fun getLandscapeWidth(): Float = view.sceneWidth

    /** The width the landscape's art is drawn for. */
    fun getPanelWidth(): Float = getLandscapeWidth()

    fun getStage(): rs.lib.mp.pixi.Stage? = view.stage

    /** The weather and day the landscape shows under. */
    fun getWeather(): LandscapeContext = context

    /**
     * A new display object of the landscape's art [name]; the art is missing, so it is a grey
     * placeholder rectangle, 20 x 60, standing on its origin.
     */
    fun getObject(name: String): rs.lib.mp.pixi.DisplayObject = rs.lib.mp.pixi.ColorRect().also {
        it.name = name
        it.width = 20f
        it.height = 60f
        it.color = 0x808080
        it.pivotY = 60f
        it.hitRect = rs.lib.mp.pixi.Rectangle(0f, 0f, 20f, 60f)
    }

    fun getLandscapeHeight(): Float = view.sceneHeight

    /** Keeps [task] with the landscape until it finishes; a landscape disposed before cancels it. */
    fun watchTask(task: Task2) {
        watchedTasks.add(task)
        task.onFinishSignal.add { watchedTasks.remove(task) }
    }

    /** The tasks the landscape's host shows in its menu. */
    open fun getTasks(): List<Any> = emptyList()
}
