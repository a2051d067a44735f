/*
 * Coordinates wallpaper startup as a composite task that finishes only after the host model is
 * loaded, the GL surface exists and a nested preload pass completes. doInit starts two waiting
 * subtasks, and onHostReady and onGlSurfaceCreated each mark one done. Whichever of those two
 * arrives second runs glAfterHostReady on the GL thread, guarded by hostReady and glReady.
 * glPreload then builds the preload task, which holds the UI atlas, a done marker, location work
 * and the UI preloader. Once a location id is known, the location is selected on the main thread
 * and the landscape load starts. finishCallback then hands the atlas and the loaded landscape to
 * the engine.
 */
package yo.wallpaper

import da.WallpaperOptions
import ec.UiAtlasAssets
import assets.UiAssets as UiResources
import app.core.AppContext
import app.core.GlCallback
import app.location.LocationRequestTask
import landscape.LandscapeContent
import landscape.LandscapeLoadTask
import app.landscape.LandscapeFactory as LandscapeLoadTaskFactory
import analytics.Analytics
import app.logging.AppLogger
import rs.core.p
import rs.core.severe
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.task.WaitScreenTask
import rs.core.thread.ThreadUtil
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.UiDpi
import t5.Clock as Settings
import text.util.CacheBuster
import v7.ScreenDensity
import app.tasks.Host
import yo.lib.mp.model.YoModel

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine) : CompositeTask() {
    private lateinit var hostReadyTask : WaitScreenTask
    private var preloadTask: CompositeTask? = null
    private var uiAtlas: UiAtlas? = null
    /**
     * Stays running until finishSurfaceSetup marks it done, which keeps preloadTask open until
     * then; doFinish nulls it on cancel, so GL steps queued by onLocationKnown afterwards do
     * nothing.
     */
    private var preloadDoneTask: WaitScreenTask? = null
    /**
     * Keeps preloadTask open until the landscape load task's finish callback marks it done and
     * clears it.
     */
    private var locationTask: WaitScreenTask? = null
    private var landscapeLoadTask: LandscapeLoadTask? = null
    private var surfaceTask: Task2? = null

    private var hostReady = false
    private var glReady = false

    /**
     * Last id passed through onLocationKnown; a repeated id is ignored there, and this value is
     * the one handed to glAfterHostReady.
     */
    private var lastLocationId: String? = null

    /**
     * Resolved in onLocationKnown from the location's landscape id; preloadLandscape throws if it
     * is still null.
     */
    private var preloadLandscapeId: String? = null

    /**
     * On cancel, clears preloadDoneTask and, only when the renderer is ready, posts a GL-thread
     * step that cancels the landscape load if it is still running and drops the reference.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (isCancelled) {
            preloadDoneTask = null
            if (engine.view.renderer.isReady()) {
                engine.glThreadController.post { landscapeLoadTask?.let {
                    if (it.isRunning) {
                        it.cancel()
                    }
                    landscapeLoadTask = null
                } }
            }
        }
    }

    var landscape: LandscapeContent? = null

    /**
     * Runs when preloadTask ends and returns early for a destroyed engine or a cancelled preload.
     * Otherwise it notifies the view and logs two analytics events. It then requires the atlas to
     * have content, installs the atlas data and publishes the loaded landscape before calling
     * engine.onLandscapeReady.
     */
    private val finishCallback =
        object : Task2.OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                val preloadTask = checkNotNull(preloadTask)
                // Detached before any early return, so preloadTask no longer refers to this
                // callback.
                preloadTask.onFinishCallback = null
                if (engine.isDestroyed) return
                val uiAtlas = uiAtlas
                if (e.task.isCancelled) {
                    return
                }

                engine.view.onPreloadFinished()

                val map = HashMap<String, String>()
                map["value"] = CacheBuster.format(!WallpaperOptions.insets.isEnabled())
                Analytics.logEvent("wallpaper_full_screen", map)
                val map1 = HashMap<String, String>()
                map1["value"] = WallpaperOptions.isDarkGlass().toString()
                Analytics.logEvent("wallpaper_dark_glass", map1)
                // An atlas without content is fatal. An error id of "outOfMemory" logs the source
                // and the DPI id for the current screen density, then rethrows its cause as
                // OutOfMemoryError; any other error becomes IllegalStateException.
                if (checkNotNull(uiAtlas).content == null) {
                    val error = uiAtlas.error ?: RsError("error", "Unknown error")
                    if (error.id == "outOfMemory") {
                        val message = "UiAtlas load error"
                        AppLogger.setValue("source", message)
                        val uiDpiId = UiDpi.getIds()[ScreenDensity.getDpiIndex()]
                        AppLogger.setValue("uiDpiId", uiDpiId)
                        throw error.cause as OutOfMemoryError
                    } else {
                        throw IllegalStateException("uiAtlas is null")
                    }
                }
                UiResources.get().setAtlasData(uiAtlas.atlasData)
                // Dropped from preloadTask once its data has been copied into the UI resources.
                preloadTask.remove(uiAtlas)
                // The locationTask added in glLocationKnown keeps preloadTask open until this load
                // task finishes, so its landscape is read here and the reference is then cleared.
                this@WallpaperPreloadTask.landscape = checkNotNull(landscapeLoadTask).landscape
                landscapeLoadTask = null
                engine.onLandscapeReady()
            }
        }

    /**
     * Both waiters are added before loadModel is called; the model callback ignores a cancelled
     * task and otherwise runs onHostReady.
     */
    override fun doInit() {
        p("WallpaperPreloadTask.doInit(), engine=${engine}")
        hostReadyTask = WaitScreenTask()
        add(hostReadyTask)

        val surfaceTask = WaitScreenTask().apply {
            this.name = "Surface Created"
            start()
        }
        add(surfaceTask)
        this.surfaceTask = surfaceTask

        hostReadyTask.start()
        Host.instance.loadModel(object : GlCallback {
            override fun run() {
                if (isCancelled) return
                onHostReady()
            }
        })
    }
        
    /**
     * A second call finds surfaceTask already null, so it is logged as severe and ignored.
     */
    fun onGlSurfaceCreated() {
        if (surfaceTask == null) {
            severe("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) return
        surfaceTask?.done()
        surfaceTask = null

        // Captured now, so the GL step uses the id that is known when the surface is created.
        val locationId = lastLocationId

        engine.glThreadController.post {
            if (isCancelled) return@post
            if (!this.hostReady) return@post
            // If the host is not ready yet, onHostReady enqueues glAfterHostReady itself; the
            // glReady check keeps it from running twice, which would throw.
            if (this.glReady) return@post
            glAfterHostReady(locationId)
        }
    }

    /**
     * Example: with a fixed home id, onLocationKnown("#home") sets lastLocationId to "#home", so
     * glAfterHostReady("#home") later calls glLocationKnown directly. Without a fixed home id the
     * value stays null, and glPreload requests a location instead.
     */
    private fun onHostReady() {
        hostReady = true
        engine.unregisterListeners()
        val locationId = Host.instance.model.locationManager.fixedHomeId
        if (locationId != null) {
            onLocationKnown("#home")
        }
        val glLocationId = lastLocationId
        // Runs the GL step here only if the renderer is already ready; otherwise
        // onGlSurfaceCreated triggers it.
        if (engine.view.renderer.isReady()) {
            engine.glThreadController.enqueue {
                if (engine.isDestroyed) return@enqueue
                if (this.glReady) return@enqueue
                glAfterHostReady(glLocationId)
            }
        }
        AppContext.getMainThreadController().post {
            engine.controller.onHostReady()
        }
        hostReadyTask.done()
    }
        
    /**
     * Maps a location id to the landscape to preload, and "#random" first marks the current random
     * landscape as seen. The GL step runs only for a new id and only once glPreload has created
     * preloadDoneTask, because glPreload handles an id that was known before it ran.
     */
    private fun onLocationKnown(locationId: String) {
        p("WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")
        val lm = YoModel.landscapeManager
        var landscapeId = lm.findLandscapeIdForLocationId(locationId)
        if (landscapeId == "#random") {
            lm.randomController.seeCurrent()
        }
        preloadLandscapeId = lm.resolveLandscapeIdOrNull(landscapeId)
        val hostRightNow = lastLocationId != locationId
        
        if (hostRightNow) {
            lastLocationId = locationId
            if (engine.view.renderer.isAlive()) {
                engine.glThreadController.enqueue {
                    if (engine.isDestroyed) return@enqueue
                    if (preloadDoneTask != null) glLocationKnown(locationId)
                }
            }
        }
    }

    /**
     * Starts loading the landscape for preloadLandscapeId with the engine's landscape context.
     * When the load finishes, it completes locationTask so that preloadTask can end. If the view
     * already has a landscape view, the context's location is selected in it on the main thread.
     */
    private fun preloadLandscape() {
        val c = engine.landscapeContext

        val id = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        p("Wallpaper.preloadLandscape(), landscapeId=$id")
        val landscapeLoadTask = LandscapeLoadTaskFactory.create(c, id)
        landscapeLoadTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                p("Wallpaper, LandscapeLoadTask.onFinish()")
                val locationTask = checkNotNull(locationTask)
                if (!locationTask.isFinished) {
                    locationTask.done()
                    this@WallpaperPreloadTask.locationTask = null
                }
            }
        } 
        
        val landscapeView = engine.view.stage.content.landscapeView
        if (landscapeView != null){
            val locationId = checkNotNull(c.location.id)
            AppContext.getMainThreadController().post {
                if (engine.isDestroyed) return@post
                landscapeView.selectLocation(locationId)
            }
        }
        this.landscapeLoadTask = landscapeLoadTask
        
        landscapeLoadTask.start()
    }

    /**
     * The thread is asserted first; a NaN day date is only logged and does not stop the setup.
     * preloadDoneTask is marked done after the landscape load starts, while locationTask still
     * holds preloadTask open.
     */
    private fun finishSurfaceSetup() {
        ThreadUtil.getCurrent().assertThread()
        if (Settings.isNaN(engine.glModel.momentModel.day.date)) {
            AppLogger.logException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        preloadLandscape()
        checkNotNull(preloadDoneTask).done()
    }

    /**
     * A second call throws; glReady is set before setupContent.
     */
    private fun glAfterHostReady(locationId: String?) {
        p ("Wallpaper.glAfterHostReady()")
        if (glReady) throw IllegalStateException("glAfterHostReady() called for the second time")
        glReady = true
        engine.setupContent()
        glPreload(locationId)
    }

    /**
     * A running locationTask is added to preloadTask before the selection is posted, so
     * preloadTask stays open until the landscape load ends. The selection callback runs
     * finishSurfaceSetup unless the engine is destroyed or this task is cancelled.
     */
    private fun glLocationKnown(locationId: String) {
        p("Wallpaper.glOnLocationKnown(), locationId=$locationId, isPreview=${engine.isPreview}")
        if (engine.isDestroyed) return
        val locationTask = WaitScreenTask().apply { start() }
        checkNotNull(preloadTask).add(locationTask)
        this.locationTask = locationTask
        AppContext.getMainThreadController().post {
            if (engine.isDestroyed) return@post
            p("Wallpaper, selecting location, locationId=$locationId, isPreview=${engine.isPreview}")
            engine.glModel.location.select(locationId, object : GlCallback {
                override fun run() {
                    if (engine.isDestroyed || isCancelled) return
                    finishSurfaceSetup()
                }
            })
        }
    }

    /**
     * Builds the nested preloadTask from the UI atlas for the resolved DPI id, the preloadDoneTask
     * marker, location work and the UI preloader, then attaches finishCallback.
     */
    private fun glPreload(locationId: String?) {
        p("Wallpaper.glPreload()")
        val renderer = engine.view.renderer

        val preloadTask = CompositeTask()
        this.preloadTask = preloadTask

        val key = UiAtlas.resolveDpiId()
        val uiDpi = UiAtlasAssets
        val uiAtlas = UiAtlas(renderer, uiDpi.getPathFor(key), uiDpi.getDescriptorFor(key))
        this.uiAtlas = uiAtlas
        preloadTask.add(uiAtlas, false, "successive")
        
        val preloadDoneTask = WaitScreenTask().apply { start() }
        preloadTask.add(preloadDoneTask)
        this.preloadDoneTask = preloadDoneTask

        // With no id yet, a location request is posted to the main thread after the location
        // permission check, and cached locations are allowed.
        if (locationId != null) {
            glLocationKnown(locationId)
        } else {
            // No known location yet, request the home location on the main thread
            val app = AppContext.getMainThreadController()
            app.post {
                if (engine.isDestroyed) return@post
                engine.checkLocationPermission()
                val host = Host.instance
                val requestTask = LocationRequestTask(host.model.locationManager.geoWatcher)
                requestTask.cachedLocationAllowed = true
                requestTask.onFinishSignal.addListener(locationCallback)
                // The request is added wrapped in a ThreadSwitchTask, and its finish signal goes
                // to locationCallback.
                preloadTask.add(ThreadSwitchTask(requestTask, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }
        
        preloadTask.add(UiResources.get().getPreloader().createTask())
        preloadTask.onFinishCallback = finishCallback
        val threadController = preloadTask.threadController
        p("Before glPreloadTask.start()")
        
        // preloadTask is added to this composite on the main thread, and only if this task has not
        // finished. Its start is posted to preloadTask's own thread controller and skipped if it
        // is already running.
        AppContext.getMainThreadController().post {
            p("Before main/add(glPreloadTask)")
            if (!isFinished) {
                add(ThreadSwitchTask(preloadTask, "glPreload-thread-switch"))
            }
            threadController.post {
                if (!preloadTask.isRunning) {
                    preloadTask.start()
                }
            }
        }
    }

    /**
     * Stores the requested location as home info and schedules a home update. It then reports
     * "#home" through onLocationKnown, which queues glLocationKnown if preloadDoneTask still
     * exists.
     */
    private var locationCallback = object: EventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            val task = e.task as LocationRequestTask
            val model = Host.instance.model
            val homeLocation = model.locationManager
            homeLocation.applyHomeInfo(task.locationInfo)
            homeLocation.scheduleUpdate()
            onLocationKnown("#home")
        }
    }

}
