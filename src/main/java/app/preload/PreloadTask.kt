/*
 * Runs an app window's startup as one composite task that ends when the first location is chosen
 * and its landscape has loaded. When the model load finishes, the first location is picked from
 * the launch arguments, the stored selection, a server lookup, geolocation or a fallback task, and
 * this records the location and landscape ids on the main thread. Separately, startGlPreload
 * builds the GL view, stage, wait screen and a GL-side composite that blocks on a
 * location-selection wait. awaitLocationReady joins the two paths once both have happened, selects
 * the location, then loads the landscape on the GL thread. A launch-stuck timer logs an error if
 * the task is still running after 60 s (25 s in debug).
 */
package app.preload

import device.DeviceInfo
import app.gl.GlView
import landscape.LandscapeContent
import landscape.LandscapeLoadTask
import landscape.LandscapeLoader
import app.location.LocationInfo
import app.location.LocationId as LocationInfoCache
import app.location.LocationInfoLoadTask
import app.location.LocationManager
import app.location.LocationRequestTask
import app.location.ServerLocationInfoRequest
import yo.lib.mp.gl.landscape.context.LandscapeContext
import app.core.AppContext
import assets.UiAssets
import app.core.GlCallback
import platform.Platform
import analytics.Analytics
import app.logging.AppLogger
import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitScreenTask
import rs.core.task.WaitTask as WatchTask
import rs.lib.mp.pixi.TextureDensity
import rs.lib.mp.pixi.TutorialTask
import stage.UiAtlasPaths
import startup.StageSetup
import time.TimeUtil
import t5.Timer as UpdateTimer
import ui.LandscapeContentHolder
import ui.UiAtlasTask
import text.util.CacheBuster
import waitscreen.WaitScreenController
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

/**
 * Subclasses supply the GL view and the fallback location task, and may hook in after the UI load.
 * Work moves between the main thread and the window's GL thread as each step requires.
 */
abstract class PreloadTask(
    val window: AppWindow
) : CompositeTask() {

    lateinit var landscapeContext: LandscapeContext

    /**
     * Called once in startGlPreload, after the egg-hunt model is set and before StageSetup.run, so
     * it can override those defaults; it must be assigned before startGlPreload runs.
     */
    var contextConfigurer: ((LandscapeContext) -> Unit)? = null

    /**
     * Holds the stage resource preload, the UI atlas, the location-selection wait and, later, the
     * landscape load; loadLandscapeTask requires it to be running.
     */
    private lateinit var glPreloadTask: CompositeTask

    @get:JvmName("launchStuckTimerValue")
    lateinit var launchStuckTimer: UpdateTimer

    @set:JvmName("windowStartedValue")
    protected var windowStarted = false

    fun getLaunchStuckTimer(): UpdateTimer = launchStuckTimer

    protected fun setWindowStarted(value: Boolean) {
        windowStarted = value
    }

    /**
     * Started as soon as it is created and marked done only in completeLocationSelection, after
     * the landscape load has been added, so glPreloadTask cannot finish before it.
     */
    private lateinit var glWaitLocationSelection: WaitScreenTask
    lateinit var uiAtlasTask: UiAtlasTask
    lateinit var locationId: String
    /**
     * Lets startGlPreload call awaitLocationReady when the location was resolved before the GL
     * side existed.
     */
    private var landscapeLoadStarted = false
    /**
     * Both startGlPreload and startLandscapeLoad can reach awaitLocationReady; this makes only the
     * first call proceed.
     */
    private var locationKnownHandled = false
    /**
     * Replaced by a new watcher on every startLandscapeLoad call and marked done from the
     * landscape load's finish listener.
     */
    protected lateinit var mainLoadLandscapeTask: WaitScreenTask
    lateinit var landscapeId: String
    private var landscapeLoadTask: LandscapeLoadTask? = null

    private val uiLoadFinishListener = object : Task2.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            val uiLoadTask = event.task

            // Skips the stage setup if this preload has already ended or the atlas load was
            // cancelled or failed.
            if (isFinished || uiLoadTask.isCancelled || uiLoadTask.error != null) {
                log("glOnUiLoadFinish() skipped")
                return
            }

            startAppStage()
        }
    }

    override fun doInit() {
        super.doInit()
        log("YoWindowPreloadTask.doInit(), role=" + window.role)
        // The stuck report fires after 60000 ms in release builds and 25000 ms in debug.
        val delayMs = if (Platform.isDebug) 25000L else 60000L
        val timer = UpdateTimer(delayMs, 1)
        timer.onTick.add(object : EventListener<UpdateTimer> {
            override fun onEvent(value: UpdateTimer) {
                onTimer(value)
            }

            fun onTimer(value: UpdateTimer) {
                val finished = isFinished
                log("YoWindowPreloadTask=" + this@PreloadTask + ", .isFinshed=" + finished)
                timer.onTick.remove(this)
                val manufacturer = DeviceInfo.manufacturer
                val model = DeviceInfo.model
                // these devices are not reported
                if ("TrendMicro" != manufacturer && "vivo X9" != model && !Platform.isTestDevice) {
                    AppLogger.putBoolean("preloadTask.isFinished", isFinished)
                    AppLogger.putBoolean("preloadTask.isCancelled", isCancelled)
                    AppLogger.putString("preloadTask.error", this@PreloadTask.error?.toString())
                    AppLogger.error(IllegalStateException("Launch stuck"))
                }
            }
        })
        // A stopped window leaves the timer idle; onWindowStart starts it later.
        if (!window.stopped) {
            timer.start()
        }
        launchStuckTimer = timer
        // Its finish callback, through onUiLoadDone, begins first-location selection.
        val modelLoadTask = WatchTask(YoModel.loadTask)
        modelLoadTask.onFinishCallbackFun = { onUiLoadDone(this, it) }
        add(modelLoadTask)
    }

    override fun doStart() {
        super.doStart()
        if (AppWindow.debug) {
            log("Window.preload(), role=" + window.role)
        }
        // The flag lives on the window, so a second preload for the same window logs an error and
        // does not set it again.
        if (window.isPreloadStarted) {
            AppLogger.error(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.isPreloadStarted = true
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        log("PreloadTask.doFinish()")
        // launchStuckTimer is set in doInit, reached only after start, so it is only
        // stopped when it was set.
        if (::launchStuckTimer.isInitialized) {
            launchStuckTimer.stop()
        }
        // The window is notified only after the stuck timer is stopped.
        window.onPreloadFinish()
    }

    /**
     * The GL view must exist before the atlas task and the LandscapeContext are built, because
     * both read window.glView's renderer.
     */
    fun startGlPreload() {
        window.isGlStarted = true
        window.glView = createGlView(window.id)
        val glView = window.glView
        val stage = glView.stage
        stage.name = "App stage"
        stage.backgroundColor = 1146545
        uiAtlasTask = createUiAtlasTask()
        landscapeContext = LandscapeContext(window.glView.stage.renderer)
        landscapeContext.locationController = window.getSceneState().location
        // The atlas is bound before it has loaded; startAppStage installs the loaded atlas on the
        // stage later.
        landscapeContext.bindUiAtlas(uiAtlasTask)
        landscapeContext.eggHunt = EggHuntModel(EggHuntOptions.jsonString)
        contextConfigurer?.invoke(landscapeContext)
        StageSetup.run()

        val waitScreenController = WaitScreenController(glView.renderer)
        waitScreenController.tag = "WaitScreenController.App"
        glView.waitScreenController = waitScreenController
        val waitScreen = waitScreenController.screen
        waitScreen.setTheme(window.theme)
        stage.addChild(waitScreen)
        waitScreen.isVisible = true
        // The wait screen stays shown through the preload; startAppStage replaces its page once
        // the UI atlas has loaded.
        waitScreenController.show()

        glPreloadTask = CompositeTask()
        glPreloadTask.name = "glPreloadTask"
        val stageLoadTask = stage.resourceManager.createPreloadTask()
        glPreloadTask.add(stageLoadTask)
        // The callback is set before the task joins the composite, so its finish always reaches
        // startAppStage.
        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)

        glWaitLocationSelection = WaitScreenTask()
        glWaitLocationSelection.name = "glLocationSelectedTask"
        glPreloadTask.add(glWaitLocationSelection)
        glWaitLocationSelection.start()
        add(glPreloadTask)

        // If the main thread already chose a location, this joins the paths now; otherwise
        // startLandscapeLoad does so later.
        if (landscapeLoadStarted) {
            awaitLocationReady()
        }
    }

    /**
     * Atlas and data paths both follow the current texture density; the tutorial task is a child
     * of the atlas task, and its result is kept only on success.
     */
    private fun createUiAtlasTask(): UiAtlasTask {
        val renderer = window.glView.renderer
        val atlasTask = UiAtlasTask(
            renderer,
            UiAtlasPaths.atlasPath(TextureDensity.current()),
            UiAtlasPaths.dataPath(TextureDensity.current())
        )
        atlasTask.name = "App.uiLoadTask"
        val tutorialTask = TutorialTask(renderer, "ui/tutorial", 2)
        tutorialTask.onFinishCallbackFun = { storeTutorialResult(tutorialTask, this, it)
        }
        atlasTask.add(tutorialTask)
        return atlasTask
    }

    /**
     * Runs on the GL thread from the selectLocation callback.
     */
    private fun completeLocationSelection() {
        val locationStateData = window.locationState
        // Throws if the selected location still has no info, with both the id and the resolved id
        // in the message.
        val locationInfo = locationStateData.location.info ?: throw RuntimeException("LocationInfo is null, locationId=${locationStateData.location.id}, resolvedLocationId=${locationStateData.location.resolvedId}")
        val role = window.role
        // Egg hunt is enabled only when feature 4 is on, the context reports it available, the
        // role is neither 2 nor 3, and the device is neither a TV nor a wearable.
        landscapeContext.eggHunt.isEnabled =
            landscapeContext.settings.features.contains(4) &&
                landscapeContext.isEggHuntAvailable() &&
                role != 3 &&
                role != 2 &&
                !Platform.isTv &&
                !Platform.isWearable

        // A native id that is missing from the registry is replaced by the manager's default
        // landscape id; non-native ids are passed on unchanged.
        if (NativeLandscapeIds.isNative(landscapeId)) {
            val landscapeInfo = landscapeContext.landscapeRegistry.find(landscapeId)
            if (landscapeInfo == null) {
                landscapeId = YoModel.landscapeManager.defaultLandscapeId
            }
        }
        // The landscape load is added to glPreloadTask before the selection wait completes, so the
        // composite still has a running child when the wait ends.
        loadLandscapeTask(landscapeId, false)
        glWaitLocationSelection.done()
    }


    private fun awaitLocationReady() {
        if (isFinished) {
            return
        }
        if (locationKnownHandled) {
            AppLogger.error(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        locationKnownHandled = true

        val glView = window.glView

        // The current page may be null before startAppStage has created one; startAppStage then
        // applies locationId itself.
        val debugContext = glView.waitScreenController.screen.currentPage
        debugContext?.setLocationId(locationId)

        val locationStateData = window.locationState
        // The scene's location is selected from the main thread; its callback comes on the GL
        // thread (the controller's).
        AppContext.mainThreadController.execute {
            locationStateData.location.selectLocation(locationId, GlCallback {
                if (isFinished) {
                    return@GlCallback
                }
                completeLocationSelection()
            })
        }
    }


    /**
     * Runs when the UI atlas finishes.
     */
    private fun startAppStage() {
        val glView = window.glView
        val yoContext = glView.waitScreenController.screen
        if (uiAtlasTask.isCancelled) {
            return
        }
        // The loaded atlas is set both on the stage and on the shared UiAssets instance.
        val landscapeTask = uiAtlasTask.atlas
        val rsGlDisplay = glView.stage
        rsGlDisplay.uiAtlas = landscapeTask
        UiAssets.instance.uiAtlas = landscapeTask
        rsGlDisplay.uiManager.dpiScale = AppContext.getContext().resources.displayMetrics.density

        val landscapeContent = rsGlDisplay.contentManager
        landscapeContent.install(LandscapeContentHolder(landscapeContent))
        val debugContext = yoContext.createPage()
        // locationId is still unset if the atlas finishes before startLandscapeLoad;
        // awaitLocationReady applies it to the page later.
        if (this::locationId.isInitialized) {
            debugContext.setLocationId(locationId)
        }
        yoContext.showPage(debugContext)
        val app = checkNotNull(window.glThreadController)
        app.ticker.setPaused(false)
        rsGlDisplay.backgroundColor = 0
        // onStageReady runs on the main thread only after the next frame has been drawn, and is
        // skipped if the window is disposed by then.
        glView.renderer.doAfterFrame(object : GlCallback {
            override fun run() {
                AppContext.mainThreadController.execute { storeStageTask(this@PreloadTask) }
            }
        })
    }

    /**
     * Reached when the model load task finishes; the subclass hook runs after location selection
     * has started.
     */
    private fun onUiLoaded() {
        selectFirstLocation()
        onUiLoadComplete()
    }

    /**
     * Priority order: the launch-argument location id; otherwise the stored selection, which is
     * forced to "#home" for role 2. A "#home" selection without a fixed home id goes to the
     * missing-location path.
     */
    private fun selectFirstLocation() {
        val locationManager = YoModel.locationManager
        val launchArgs = window.launchArgs
        if (launchArgs != null) {
            val requestedLocationId = launchArgs.locationId
            if (requestedLocationId != null) {
                loadLocationInfo(requestedLocationId)
                return
            }
        }
        if (window.role == 2) {
            locationManager.setSelectedLocation("#home", true)
        }
        val selectedId = locationManager.selectedLocationId
        if ("#home" == selectedId && locationManager.fixedHomeId == null) {
            onFirstLocationMissing2()
            return
        }
        startLandscapeLoad(selectedId)
    }

    private fun loadLocationInfo(locationId: String) {
        val locationManager = YoModel.locationManager
        // Throws if the id cannot be resolved.
        val resolvedId = checkNotNull(locationManager.resolveId(locationId))
        // The selection is stored as home only when the id is "#home".
        locationManager.setSelectedLocation(locationId, "#home" == locationId)
        locationManager.scheduleUpdate()
        // Cached info skips the server request and goes straight to the landscape load.
        if (LocationInfoCache.get(resolvedId) != null) {
            startLandscapeLoad(locationId)
            return
        }
        val request = ServerLocationInfoRequest(resolvedId)
        request.source = "app"
        val task = LocationInfoLoadTask(request)
        task.onFinishSignal.subscribe(locationInfoListener)
        add(task, true)
    }

    protected open fun onUiLoadComplete() {

    }


    /**
     * Throws until loadLandscapeTask has run and its task has produced a landscape.
     */
    val landscape: LandscapeContent
        get() {
            val landscapeLoadTask = checkNotNull(this.landscapeLoadTask)
            return checkNotNull(landscapeLoadTask.landscape)
        }

    /**
     * Receives the geolocation result, or null from the fallback path; every call that passes the
     * finish check ends with a landscape load for "#home".
     */
    fun onFirstLocationKnown2(info: LocationInfo?) {
        if (isFinished) {
            return
        }
        // The stuck timer gets a fresh full delay here if it is not running and the window is not
        // stopped.
        if (!launchStuckTimer.isRunning() && !window.getStopped()) {
            log("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager
        log("onFirstLocationKnown(), " + (if (info == null) "info=null" else "location: ${info.name}, id=${info.id}"))
        // The home info is applied even when it is null, before the analytics read fixedHomeId.
        locationManager.applyHomeInfo(info)
        locationManager.scheduleUpdate()

        val analytics = Analytics
        analytics.logEvent("on_first_location_known", null)
        analytics.logEvent(if (locationManager.fixedHomeId != null) "geo_location_found" else "geo_location_not_found", null)
        var analyticsParams = HashMap<String, String>()
        analyticsParams["found"] = CacheBuster.toParam(locationManager.fixedHomeId != null)
        analytics.logEvent("geo_location_result", analyticsParams)
        analyticsParams = HashMap<String, String>()
        analyticsParams["result"] = CacheBuster.toParam(locationManager.isGeoLocationEnabled)
        analytics.logEvent("geo_location_enabled", analyticsParams)

        startLandscapeLoad("#home")
    }

    /**
     * An IP detect is started only when there is no IP info and no detect already running; for
     * role 3 a still-running detect becomes a child of this task.
     */
    protected fun onFirstLocationMissing2() {
        val locationManager = YoModel.locationManager
        log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.ipLocationInfo)
        if (locationManager.ipLocationInfo == null && !locationManager.getIpDetecting()) {
            val ipDetectTask = locationManager.startIpDetect()
            if (window.role == 3 && ipDetectTask.isRunning) {
                add(ipDetectTask, true)
            }
        }

        val e = createFallbackLocationTask()
        // Without a fallback task, the first location is treated as known with no info.
        if (e == null) {
            onFirstLocationKnown2(null)
            return
        }
        add(e, true)
    }

    /**
     * Handles the server lookup started by loadLocationInfo and unsubscribes itself first.
     */
    private val locationInfoListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            onLocationInfo(value)
        }

        fun onLocationInfo(e: TaskEvent) {
            val task = e.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            task.onFinishSignal.remove(this)
            // On failure or cancel, the selection stored earlier in loadLocationInfo is used.
            if (task.isCancelled || task.error != null) {
                val locationId = locationManager.selectedLocationId
                startLandscapeLoad(locationId)
                return

            }

            val locationInfo = checkNotNull(task.locationInfo)
            val locationId = locationInfo.id
            // The id from the returned info is what gets selected and loaded, and it can differ
            // from the requested id.
            locationManager.selectLocation(locationId)
            startLandscapeLoad(locationId)
        }
    }

    /**
     * The location service started here is stopped by geoLocationListener when the request
     * finishes. The timeout is 5000 ms, or 20000 ms for role 3.
     */
    protected fun createLocationRequestTask(): Task2 {
        val locationManager: LocationManager = YoModel.locationManager
        locationManager.geoWatcher.startLocationService()
        val task = LocationRequestTask(locationManager.geoWatcher)
        task.cachedLocationAllowed = true
        task.onFinishSignal.add(geoLocationListener)
        task.timeoutMs = 5000L
        if (window.role == 3) {
            task.timeoutMs = 20000L
        }
        return task
    }

    protected abstract fun createGlView(id: String): GlView

    /**
     * Returning null skips the fallback and proceeds with no location info.
     */
    protected abstract fun createFallbackLocationTask(): Task2?

    private var geoLocationListener: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        fun onGeoLocation(e: TaskEvent) {
            val locationManager = YoModel.locationManager
            // The service is stopped on every finish, including a cancel.
            locationManager.geoWatcher.stopLocationService()
            val task = e.task as LocationRequestTask
            if (task.isCancelled) {
                return
            }
            log("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=${locationManager.isGeoLocationAvailable}, locationManager.fixedHome=${locationManager.fixedHomeId}, locationInfo...\n${task.locationInfo}")
            // Geolocation stays on only when there is no fixed home.
            locationManager.geoLocationOn = !locationManager.hasFixedHome()
            locationManager.updateGeoWatching()
            onFirstLocationKnown2(task.locationInfo)
        }

        override fun onEvent(value: TaskEvent) {
            onGeoLocation(value)
        }
    }

    /**
     * Main thread only.
     */
    protected fun startLandscapeLoad(locationId: String) {
        AppContext.mainThreadController.checkThread()

        this.locationId = locationId
        // reset to Home location if too much time passed since the stored start time
        val start = AppPrefs.getStartTime()
        // The limit is 120000 ms; a start time stored 180000 ms ago switches to "#home". A stored
        // value of 0 skips the check.
        if (start != 0L && (TimeUtil.now() - start) > 1000 * 2 * 60) {
            this.locationId = "#home"
            val model = YoModel
            // This passes the "#home" just assigned to the property, so the home location is what
            // gets stored as selected.
            model.locationManager.setSelectedLocation(this.locationId, true)
            model.locationManager.scheduleUpdate()
        }

        landscapeLoadStarted = true

        mainLoadLandscapeTask = WaitScreenTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        // A new watcher is created on each call and stays pending until finishLandscapeLoad marks
        // it done.
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()

        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // For "#random", the random controller's current choice is marked seen before the id is
        // resolved.
        if ("#random" == landscapeId) {
            landscapeManager.randomController.seeCurrent()
        }
        this.landscapeId = landscapeManager.resolveLandscapeId(landscapeId)

        // Without a ready surface, startGlPreload later picks this up through
        // landscapeLoadStarted.
        if (window.surfaceReady) {
            window.glThreadController.post {
                if (!isFinished) {
                    awaitLocationReady()
                }
            }
        }
    }

    /**
     * GL thread only. rethrow becomes the listener's forceLoad, so isForceLoaded is true only when
     * it is set and the load succeeds.
     */
    fun loadLandscapeTask(landscapeId: String, rethrow: Boolean) {
        window.glThreadController.checkThread()
        val landscapeLoadTask = LandscapeLoader.load(landscapeContext, landscapeId)
        landscapeLoadTask.onFinishCallback = LandscapeLoadFinishListener(landscapeLoadTask, this, rethrow, landscapeId)
        this.landscapeLoadTask = landscapeLoadTask
        // Throws if glPreloadTask has already ended.
        check(glPreloadTask.isRunning)
        glPreloadTask.add(landscapeLoadTask, true)
    }

    fun onWindowStart() {
        log("PreloadTask.windowStart()")
        if (!windowStarted) {
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }
    }

    /**
     * Assumes doInit has already created the timer.
     */
    fun onWindowStop() {
        log("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    /**
     * Runs on load finish. It logs any error, records force-load success, and hands completion to
     * the main thread before disposing the load task.
     */
    private class LandscapeLoadFinishListener(private val landscapeLoad: LandscapeLoadTask, private val preload: PreloadTask, private val forceLoad: Boolean, private val landscapeId: String) : Task2.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            val error = landscapeLoad.error
            if (error != null) {
                severe(landscapeId + ", Landscape load error: " + error.details)
            }
            preload.landscapeContext.isForceLoaded = forceLoad && landscapeLoad.isSuccess
            AppContext.mainThreadController.post { finishLandscapeLoad(preload) }
            landscapeLoad.dispose()
        }

        companion object {
            private fun finishLandscapeLoad(preload: PreloadTask) {
                if (preload.isFinished) {
                    return
                }
                // A finished preload or a cancelled watcher is left untouched.
                if (!preload.mainLoadLandscapeTask.isCancelled) {
                    preload.mainLoadLandscapeTask.done()
                }
            }
        }
    }

    companion object {
        private fun storeStageTask(preload: PreloadTask) {
            val window = preload.window
            if (!window.isDisposed()) {
                window.onStageReady()
            }
        }

        private fun onUiLoadDone(preload: PreloadTask, e: TaskEvent) {
            // The event is ignored; any finish of the model load, whatever its outcome, starts
            // location selection.
            preload.onUiLoaded()
        }

        private fun storeTutorialResult(tutorialTask: TutorialTask, preload: PreloadTask, e: TaskEvent) {
            if (tutorialTask.isSuccess) {
                preload.window.tutorialResult = tutorialTask.result
            }
        }
    }
}
