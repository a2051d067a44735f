/*
 * Base class for one app window that drives its lifecycle across the main thread and the GL
 * thread: start/stop, pause/resume, background, native windows, preload, and switching location
 * and landscape. When the preload finishes, afterPreload builds the controllers and listeners on
 * the main thread and posts applyPreload to the GL thread. applyPreload then marks the preload
 * complete, replays the recorded pauses and restores any saved time. It then posts back to the
 * main thread to refresh the landscape and start content. refreshLandscape resolves ids on the
 * main thread, and resolveLocationAndLandscape on the GL thread either starts a location switch or
 * opens a landscape. The shared counters pauseCount and nativeWindowCounter must stay paired:
 * every +1 through adjustPause is matched by a -1 elsewhere.
 */
package app.preload

import app.core.AppContext
import app.core.AppContext as ThreadChecks
import app.core.DebugFlags
import app.core.GlCallback
import app.game.GameScreen
import appwindow.LaunchArgs
import rs.lib.mp.pixi.Texture
import app.gl.GlView
import app.landscape.LandscapeOpenTask
import app.location.LocationId
import app.location.LocationIds
import app.location.LocationManagerDelta
import app.location.RefreshFlags
import app.logging.AppLogger
import app.page.RootPage
import app.sensor.AccelerometerController
import app.sound.SoundManager
import t5.Clock as Settings
import app.ui.WindowDialogs
import app.ui.WindowOverlay
import app.ui.WindowPanel
import app.ui.WindowScene
import kotlin.math.abs
import rs.core.event.DataEvent
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Stage
import yo.core.options.AppPrefs
import yo.core.options.Options
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.gl.landscape.context.LandscapeRegistry
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController

/**
 * Represents window-class of the app.
 */
abstract class AppWindow(private val clientItem: String) {
    /**
     * start and stop dispatch onStarted and onStopped, resume and pause dispatch onResumed and
     * onPaused, applyPreload dispatches onPreloaded on the GL thread, and requestRedraw dispatches
     * onRedraw on the main thread.
     */
    val onReady: Signal = Signal()
    val onResume: Signal = Signal()
    val onPreloaded: Signal = Signal()
    val onRedraw: Signal = Signal()
    val onStarted: Signal = Signal()
    val onStopped: Signal = Signal()
    val onResumed: Signal = Signal()
    val onPaused: Signal = Signal()
    /**
     * Dispatched only by setMode, and only when the mode actually changes; it is exposed through
     * getOnModeChanged and onWindowModeChange.
     */
    private val onModeChanged: Signal = Signal()

    val eggController = EggController(this)

    /**
     * The HUD's layout kind: 0, the default, lays the HUD out for a phone; 2 is the wide layout,
     * where the HUD's actions row stays out of the HUD's fade.
     */
    var layoutType = 0

    /** Dispatched on the GL thread when the safe insets (system bars) change. */
    val onSafeInsetsChange: Signal = Signal()
    /**
     * Written only by setSafeInsets.
     */
    var safeInsetTop = 0
        private set
    var safeInsetBottom = 0
        private set
    val onFocus: Signal = Signal()
    /**
     * onNativeWindowOpening fires from beforeNativeWindowOpen and restoreNativeWindowCounter,
     * onNativeWindowClosed from afterNativeWindowClosed, and onKeepAwakeChanged only when
     * setKeepAwake flips the value.
     */
    val onNativeWindowOpening: Signal = Signal()
    val onNativeWindowClosed: Signal = Signal()
    val onResetToHome: Signal = Signal()
    val onSurfaceChanged: Signal = Signal()
    val onTick: Signal = Signal()
    val onKeepAwakeChanged: Signal = Signal()

    private var frameSkip: Int = 1
    private var mode: WindowMode = WindowMode.REGULAR
    /**
     * stopped and paused both start true, so the first start() and resume() log nothing; a pause()
     * before any resume() logs severe and returns.
     */
    private var stopped: Boolean = true
    private var paused: Boolean = true

    /**
     * Each part is built on its first getter call, not at construction.
     */
    private val lazyScene = lazy { WindowScene(this) }
    private val lazyPanel = lazy { WindowPanel(this) }
    private val lazyOverlay = lazy { WindowOverlay(this) }
    private val lazyDialogs = lazy { createDialogs() }
    private val lazyHud = lazy { createHud() }

    /**
     * Counts the pauses requested of the landscape animator. It starts at 1 for the
     * not-yet-started content. applyPreload requests this many pauses, and startContent releases
     * one. Example: preload applied with no native window open requests 1 pause, then
     * startContent's adjustPause(-1) drops the count to 0.
     */
    private var pauseCount: Int = 1

    /**
     * True between startContent and stopContent; both throw when called in the wrong state.
     */
    private var contentStarted: Boolean = false
    /**
     * While true, applyPreload does not go live.
     */
    private var inBackground: Boolean = false
    private var disposed: Boolean = false
    /**
     * Set through setPreloadTask; applyPreload disposes it and clears it once applied.
     */
    private var preloadTask: PreloadTask? = null
    /**
     * Gates every path that posts to glThreadController before it exists, such as
     * updateSurfaceSize and refreshLandscape.
     */
    private var surfaceReady: Boolean = false
    lateinit var glThreadController: ThreadController
    /**
     * Only the latest landscape open task is kept; openLandscape cancels the previous one unless
     * it targets the same id.
     */
    private var landscapeTask: LandscapeOpenTask? = null
    /**
     * The location switch in flight. While it is set, resolveLocationAndLandscape opens no
     * landscape, and locationDeltaListener triggers no refresh.
     */
    private var locationTask: SelectLocationTask? = null
    lateinit var stage: Stage
    lateinit var nativeUi: NativeUi
    lateinit var editLandscapeController: EditLandscapeController
    lateinit var accelerometerController: AccelerometerController
    private var popupAdController: NativePopupAdController? = null
    lateinit var gameController: GameController
    /**
     * Incremented by beforeNativeWindowOpen and decremented by afterNativeWindowClosed;
     * isNativeWindowOpen is true while it is above 0.
     */
    private var nativeWindowCounter: Int = 0
    private var surfaceWidth: Int = 0
    private var surfaceHeight: Int = 0
    /**
     * Set by onExitBackground after more than 60 s away. It is cleared by goLiveIfPending or by
     * restoring a saved time.
     */
    private var goLivePending: Boolean = false
    private var keepAwake: Boolean = false

    @JvmField
    var pendingLocationId: String? = null

    /**
     * What the window was opened with (the first location); read by the preload.
     */
    var launchArgs: LaunchArgs? = null
    var isPreloadStarted = false
    var isGlStarted = false

    /**
     * The wait screen's theme.
     */
    var theme: String? = null

    /**
     * The tutorial pages loaded with the UI atlas.
     */
    var tutorialResult: List<Texture> = emptyList()

    /**
     * The window's ad settings, made when ads are set up for it; null while it shows none.
     */
    var config: WindowAdConfig? = null
    private var soundEnabled = false

    /**
     * 1 for the app's own window (2 a wallpaper, 3 a TV); the preload's location and egg hunt
     * choices depend on it.
     */
    val role: Int
        get() = when (clientItem) {
            "wallpaper" -> 2
            "tvApp" -> 3
            else -> 1
        }

    /**
     * Read once in applyPreload; a nonzero localTime or gmt overrides the scene's moment.
     */
    @JvmField
    var savedState: SavedState? = null

    lateinit var glView: GlView
    lateinit var soundManager: SoundManager
    private var interactive: Boolean = false
    /**
     * Set in afterPreload once its controllers exist. It therefore also tells dispose whether the
     * accelerometer, edit controller and model listeners need tearing down.
     */
    private var soundInitialized: Boolean = false
    /**
     * Set on the GL thread in applyPreload; selectLandscape, openLandscape and
     * atomicSelectLocation throw while it is false.
     */
    private var preloadComplete: Boolean = false
    private var pendingRedraw: Boolean = false

    /**
     * Runs if the location manager starts after this window was built. It starts geo updates only
     * if the window is resumed and not disposed. It must be declared above init, because Kotlin
     * runs initializers in textual order and init adds it.
     */
    private val locationStartCallback: () -> Unit = {
        if (!paused && !disposed) {
            startLocationUpdates()
        }
    }

    /**
     * At construction, paused is still true, so the already-started branch starts nothing;
     * resume() starts geo updates later.
     */
    init {
        val locationManager = YoModel.locationManager
        if (locationManager.isStarted()) {
            if (!paused) {
                startLocationUpdates()
            }
        } else {
            locationManager.onStart.add(locationStartCallback)
        }
    }

    /**
     * Registered in afterPreload; any option change re-applies the accelerometer's enabled state.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAccelerometerState()
        }
    }

    /**
     * Added to the scene location in applyPreload. refreshLandscape asserts the main thread, so
     * the refresh is posted there. It is skipped while a location switch task runs, because that
     * task's finish commits the selection itself.
     */
    private val locationDeltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (getDisposed()) return
            val delta = value.delta as RefreshFlags
            if ((delta.switched || delta.refreshInfo) && getLocationTask() == null) {
                AppContext.mainThreadController.post {
                    if (!getDisposed()) {
                        refreshLandscape(false)
                    }
                }
            }
        }
    }

    /**
     * Any change of the moment model re-evaluates the weather-driven keep-awake flag.
     */
    private val landscapeChangeListener = object : EventListener<DataEvent?> {
        override fun onEvent(value: DataEvent?) {
            updateWeatherState()
        }
    }

    /**
     * Added to the root page one frame after the preload is applied; every dialog change asks for
     * a redraw.
     */
    private val dialogListener = object : RootPage.Listener {
        override fun onChange(value: Boolean) {
            requestRedraw()
        }
    }

    /**
     * Kept as a single lambda instance so that has, add and remove in refreshLandscape, pause and
     * dispose all match the same reference.
     */
    private val randomChangeCallback: () -> Unit = { onRandomLandscapeChange() }

    /**
     * Attached by atomicSelectLocation to each SelectLocationTask. The field is cleared only if it
     * still holds the finished task, since a newer switch may have replaced it. Only a successful,
     * uncancelled task commits its normalized id on the main thread; the second selectLocation
     * argument is true only for "#home".
     */
    private val selectLocationFinishListener = object : Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task == getLocationTask()) {
                setLocationTask(null)
            }
            if (!task.isCancelled && task.error == null) {
                glThreadController.ticker.tick()
                val locationId = LocationIds.normalize(task.locationId)
                AppContext.mainThreadController.post {
                    val locationManager = YoModel.locationManager
                    locationManager.selectLocation(locationId, "#home" == locationId)
                    locationManager.commit()
                }
            }
        }
    }

    private val shakeListener = ShakeListener()

    /**
     * Reached only while refreshLandscape keeps the random listener attached.
     */
    private fun onRandomLandscapeChange() {
        p("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.getCurrentId())
        refreshLandscape(false)
    }

    /**
     * Only home, selected or whole-list changes refresh, and they pass needInit=true; other
     * location manager deltas are ignored.
     */
    private fun onLocationManagerChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (delta.isHomeChanged || delta.isSelectedChanged || delta.isAllChanged) {
            refreshLandscape(true)
        }
    }

    private fun onLandscapeManagerChange() {
        p("onLandscapeManagerChange()")
        refreshLandscape(false)
    }

    fun getMomentController(): MomentController {
        return getSceneState().momentController
    }

    /**
     * Stops the geo watcher and mutes sound, since applySoundVolume uses 0 while paused. It also
     * detaches the random-switch listener, so random changes stop reloading the scene;
     * refreshLandscape re-attaches it after resume.
     */
    fun pause() {
        if (sVerbose) {
            p("App.pause()")
        }
        if (paused) {
            severe("App.pause(), already paused")
            return
        }
        paused = true
        if (YoModel.locationManager.isStarted()) {
            stopLocationUpdates()
        }
        if (soundInitialized) {
            applySoundVolume()
        }
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.has(randomChangeCallback)) {
            randomController.onSwitch.remove(randomChangeCallback)
        }
        onPaused.dispatch()
        onPauseScene()
    }

    fun setSoundEnabled(value: Boolean) {
        soundEnabled = value
    }

    /**
     * The window plays its sounds under [options] (their volume) through a sound manager of its own.
     */
    fun setSoundOptions(options: SoundOptions) {
        // Each call replaces the sound manager. It must run before afterPreload, because
        // applySoundVolume reads the lateinit soundManager there.
        soundManager = SoundManager()
        soundManager.setVolume(options.volume)
    }

    /**
     * 1 when the window shows ads (consent and the post-splash ad are handled for it).
     */
    open fun getAdMode(): Int = 0

    /**
     * The stage has drawn its first frame with the UI atlas in (on the main thread).
     */
    open fun onStageReady() {
        p("YoWindow.onStageReady()")
    }

    fun getPopupAdController(): NativePopupAdController? {
        return popupAdController
    }

    private fun stopLocationUpdates() {
        YoModel.locationManager.geoWatcher.stop()
    }

    private fun startLocationUpdates() {
        YoModel.locationManager.geoWatcher.start()
    }

    fun getNativeWindowCounter(): Int {
        return nativeWindowCounter
    }

    /**
     * A resume while already resumed is logged but still proceeds. Once the preload is complete,
     * it goes live on the GL thread if that is pending. It also calls refreshLandscape, which
     * asserts the main thread, so resume must run there.
     */
    fun resume() {
        if (sVerbose) {
            p("App.resume()")
        }
        if (!paused) {
            severe("App.resume(), already resumed")
        }
        paused = false
        if (YoModel.locationManager.isStarted()) {
            startLocationUpdates()
        }
        onResumed.dispatch()
        if (soundInitialized) {
            applySoundVolume()
        }
        if (preloadComplete) {
            glThreadController.post { goLiveIfPending() }
            refreshLandscape(false)
        }
        onResumeScene()
    }

    fun getOnModeChanged(): Signal {
        return onModeChanged
    }

    fun getLandscapeTask(): LandscapeOpenTask? {
        return landscapeTask
    }

    fun getPreloadTask(): PreloadTask? {
        return preloadTask
    }

    /**
     * The size is always stored. It is forwarded to the root page and onSurfaceChanged on the GL
     * thread only once the surface is ready; glView is checked because it is lateinit.
     */
    fun updateSurfaceSize(width: Int, height: Int) {
        AppContext.mainThreadController.assertThread()
        surfaceWidth = width
        surfaceHeight = height
        if (!surfaceReady) {
            return
        }
        glThreadController.post {
            if (this::glView.isInitialized) {
                glView.ui.rootPage.updateHeight(height)
            }
            onSurfaceChanged.dispatch()
        }
    }

    fun getFrameSkip(): Int {
        return frameSkip
    }

    fun getSurfaceHeight(): Int {
        return surfaceHeight
    }

    /**
     * Content starts here only if the preload is already complete. Otherwise, the block
     * applyPreload posts to the main thread starts it.
     */
    fun start() {
        if (sVerbose) {
            p("App.onStart()")
        }
        if (!stopped) {
            severe("App.onStart(), already started")
        }
        stopped = false
        onStarted.dispatch()
        preloadTask?.onWindowStart()
        if (preloadComplete && !disposed && !contentStarted) {
            startContent()
        }
    }

    fun getSurfaceWidth(): Int {
        return surfaceWidth
    }

    /**
     * Content stops here only if the preload is complete and content is running. afterPreload also
     * stops content if stop came while the preload was pending.
     */
    fun stop() {
        if (sVerbose) {
            p("App.onStop()")
        }
        if (stopped) {
            severe("App.onStop(), already stopped")
        }
        stopped = true
        onStopped.dispatch()
        preloadTask?.onWindowStop()
        if (preloadComplete && !disposed && contentStarted) {
            stopContent()
        }
    }

    /**
     * Must run on the main thread, paired with beforeNativeWindowOpen. A counter below zero is
     * logged, reported and clamped; for example, 0 becomes -1, is reported, and is reset to 0.
     * With needAdjustPause, one animator pause is released on the GL thread.
     */
    fun afterNativeWindowClosed(needAdjustPause: Boolean = true) {
        if (sVerbose) {
            p("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=" + nativeWindowCounter)
        }
        AppContext.mainThreadController.assertThread()
        val counter = nativeWindowCounter - 1
        nativeWindowCounter = counter
        if (counter < 0) {
            AppLogger.setInt("nativeWindowCounter", counter)
            AppLogger.report(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        onNativeWindowClosed.dispatch()
        if (!surfaceReady && !needAdjustPause) {
            return
        }
        glThreadController.post {
            if (needAdjustPause) {
                adjustPause(-1)
            }
        }
    }

    protected fun getLocationTask(): SelectLocationTask? {
        return locationTask
    }

    /**
     * The window applies the organizer result itself first, then passes it to the caller's
     * callback.
     */
    fun openLandscapeOrganizer(
        action: String? = null,
        surprise: Map<*, *>? = null,
        callback: ((LandscapeOrganizerResult) -> Unit)? = null
    ) {
        nativeUi.openLandscapeOrganizer(action, surprise) { result ->
            onLandscapeOrganizerResult(result as LandscapeOrganizerResult)
            callback?.invoke(result)
        }
    }

    fun getHud(): Hud {
        return lazyHud.value
    }

    /**
     * Runs on the main thread, since stopContent asserts it. A cancelled or disposed preload
     * returns silently; an errored one is logged and reported and never shows content. The
     * accelerometer runs only if the window is started. onScenePreloaded is called right after
     * applyPreload is posted, so it may run before or after it.
     */
    fun afterPreload() {
        p("YoWindow.afterPreload()")
        val preloadTask = this.preloadTask ?: throw IllegalStateException("Required value was null.")
        if (sVerbose) {
            p("YoWindow.afterPreload(), preload finished")
        }
        if (preloadTask.isCancelled) {
            if (sVerbose) {
                p("YoWindow.afterPreload(), cancelled")
            }
            return
        }
        if (disposed) return
        val error = preloadTask.error
        if (error != null) {
            severe("Preload task finished with an error, error=" + error)
            AppLogger.setString("error", error.toString())
            AppLogger.report(IllegalStateException("Preload task finished with an error"))
            return
        }

        soundInitialized = true
        editLandscapeController = EditLandscapeController(this)
        accelerometerController = AccelerometerController()
        accelerometerController.onShake.addListener(shakeListener)
        accelerometerController.setRunning(!stopped)
        gameController = GameController(glView)
        YoModel.locationManager.onChange.add(::onLocationManagerChange)
        YoModel.landscapeManager.onChange.add(::onLandscapeManagerChange)
        YoModel.options.optionsChanged.add(optionsListener)
        updateAccelerometerState()
        if (stopped && contentStarted) {
            stopContent()
        }
        applySoundVolume()
        onPrepareContent()
        glThreadController.post {
            if (!disposed) {
                applyPreload()
            }
        }
        onScenePreloaded()
    }

    /**
     * Runs on the GL thread. This is where preloadComplete becomes true, so the main-thread paths
     * that check it see the change only after this point.
     */
    private fun applyPreload() {
        val preloadTask = this.preloadTask ?: throw IllegalStateException("Required value was null.")
        if (preloadTask.isCancelled) {
            p("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        preloadComplete = true
        glView.applyPreload(preloadTask)
        // Pauses requested before the preload finished are applied now
        val animator = glView.landscapeHost.animator
        val count = pauseCount
        // Example: with two native windows opened before the preload, pauseCount is 3 (1 initial +
        // 2). adjustPause skipped the animator while the preload was incomplete, so all three
        // pauses are requested here.
        for (i in 0 until count) {
            animator.requestPause()
        }
        onPreloadApplied()
        // A zero field means nothing to restore. Each nonzero field also cancels a pending
        // go-live, so the restored time is not overwritten.
        val state = savedState
        if (state != null) {
            val moment = getSceneState().momentModel.moment
            val localTime = state.localTime
            val gmt = state.gmt
            if (localTime != 0L) {
                moment.setLocalTime(localTime)
                goLivePending = false
            }
            if (gmt != 0L) {
                moment.setGmt(gmt)
                goLivePending = false
            }
            moment.update()
        }
        afterPreloadApplied()
        // After this, getPreloadTask returns null, and dispose has no preload to cancel.
        preloadTask.dispose()
        this.preloadTask = null
        // These scene listeners are added only here; dispose removes them only when
        // preloadComplete is true.
        getSceneState().location.onChange.addListener(locationDeltaListener)
        getSceneState().momentModel.changeEvent.add(landscapeChangeListener)
        updateWeatherState()
        onPreloaded.dispatch()
        glThreadController.ticker.tick()
        // Both refreshLandscape and startContent assert the main thread, so they are posted there.
        AppContext.mainThreadController.post {
            if (!disposed) {
                refreshLandscape(false)
                if (!stopped && !contentStarted) {
                    startContent()
                }
            }
        }
        // In the background, the go-live waits for onExitBackground or resume.
        if (!inBackground) {
            goLiveIfPending()
        }
        registerDialogListener()
    }

    fun getOverlay(): WindowOverlay {
        return lazyOverlay.value
    }

    /**
     * keepAwake becomes true for the three sky values listed and false for any other; it is set on
     * the main thread, where setKeepAwake dispatches. The check stops once the GL controller is
     * disposed.
     */
    fun updateWeatherState() {
        if (glThreadController.isDisposed()) return
        val weather = getSceneState().momentModel.momentWeather.current.sky.value
        val isCloudy = weather == "partlyCloudy"
                || weather == "fair"
                || weather == "mostlyCloudy"
        AppContext.mainThreadController.post { setKeepAwake(isCloudy) }
    }

    fun getPanel(): WindowPanel {
        return lazyPanel.value
    }

    fun getScene(): WindowScene {
        return lazyScene.value
    }

    fun getDialogs(): WindowDialogs {
        return lazyDialogs.value
    }

    private fun updateAccelerometerState() {
        accelerometerController.setEnabled(Options.accelerometer.isEnabled && !DebugFlags.isTestMode)
    }

    /**
     * The stored timestamp is what onExitBackground measures the time away from.
     */
    fun onEnterBackground() {
        inBackground = true
        AppPrefs.setAppPauseTimestamp(Settings.now())
    }

    /**
     * Example: back after 90 s only marks go-live pending; after 150 s it also resets to home. The
     * timestamp is cleared afterwards, so a second exit without an enter does nothing. The go-live
     * is run on the GL thread only once the preload is complete.
     */
    fun onExitBackground() {
        inBackground = false
        val now: Long = Settings.now()
        if (!Settings.isUnset(AppPrefs.getAppPauseTimestamp())) {
            if (now - AppPrefs.getAppPauseTimestamp() > 120000L) {
                resetToHome()
            }

            if (now - AppPrefs.getAppPauseTimestamp() > 60000L) {
                goLivePending = true
            }

            AppPrefs.setAppPauseTimestamp(0L)
        }

        if (preloadComplete) {
            glThreadController.post { goLiveIfPending() }
        }
    }

    /**
     * Created on the first call and cached; setPopupAdController can replace it.
     */
    fun ensurePopupAdController(): NativePopupAdController {
        return popupAdController ?: createPopupAdController().also { popupAdController = it }
    }

    /**
     * Main thread only; skipped in headless and test modes. It reads editLandscapeController, so
     * afterPreload must have run. The random-switch listener stays attached only while the
     * landscape is "#random" and the window is resumed. An open landscape editor overrides the
     * resolved id.
     */
    fun refreshLandscape(needInit: Boolean) {
        AppContext.mainThreadController.assertThread()
        if (DebugFlags.isHeadless) return
        if (DebugFlags.isTestMode) return

        val locationId = YoModel.locationManager.selectedId
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val isRandomListeningMode = randomController.onSwitch.has(randomChangeCallback)
        if (landscapeId == "#random" && !paused) {
            if (!isRandomListeningMode) {
                randomController.onSwitch.add(randomChangeCallback)
            }

            randomController.seeCurrent()
        } else if (isRandomListeningMode) {
            randomController.onSwitch.remove(randomChangeCallback)
        }

        var resolvedLandscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        if (editLandscapeController.isOpen()) {
            val openedLandscapeId = editLandscapeController.openedLandscapeId
            if (openedLandscapeId != null) {
                resolvedLandscapeId = openedLandscapeId
            }
        }
        // A native landscape id that has no entry in the registry falls back to the default
        // landscape, as the preload and the location switch do.
        if (NativeLandscapeIds.isNative(resolvedLandscapeId) && LandscapeRegistry.find(resolvedLandscapeId) == null) {
            resolvedLandscapeId = landscapeManager.defaultLandscapeId
        }

        val landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedLandscapeId)
        var reload = false
        if (landscapeInfo != null) {
            reload = landscapeInfo.isReloadPending
            // The reload flag is consumed only when the surface is ready, so a reload request
            // waits until the GL side can act on it.
            if (reload && surfaceReady) {
                landscapeInfo.isReloadPending = false
            }
        }

        if (surfaceReady) {
            glThreadController.post {
                if (!disposed) {
                    resolveLocationAndLandscape(locationId, resolvedLandscapeId, reload, needInit)
                }
            }
        }
    }

    /**
     * Main thread. For a geo location, the binding is written. Otherwise the location's landscape
     * id is changed and committed, which the location manager's change listeners then react to.
     */
    fun bindLandscape(landscapeId: String, geoLandscapeBinding: String?) {
        AppContext.mainThreadController.assertThread()
        val location = getSceneState().location
        val locationId = location.requireMainInfo().id
        if (location.isGeoLocation) {
            GeoLandscapeBinding.write(locationId, landscapeId, geoLandscapeBinding)
        } else {
            val locationManager = YoModel.locationManager
            val editor = LocationId.getOrThrow(locationId)
            editor.setLandscapeId(landscapeId)
            editor.apply()
            locationManager.invalidate()
            locationManager.commit()
        }
    }

    /**
     * Main thread, after the preload. A null override changes nothing. The selection is recorded
     * in the landscape manager, then opened on the GL thread unless the window was disposed.
     */
    fun selectLandscape(overrideId: String?, startAction: Boolean) {
        ThreadChecks.assertMainThread()
        if (!preloadComplete) {
            throw IllegalStateException("still preloading")
        }
        if (overrideId == null) {
            return
        }
        val location = getSceneState().location
        val landscapeManager = YoModel.landscapeManager
        val locationId: String = location.resolvedId ?: throw IllegalStateException("Required value was null.")
        landscapeManager.selectLandscape(locationId, overrideId)
        glThreadController.postCallback(object : GlCallback {
            override fun run() {
                if (getDisposed()) return
                openLandscape(overrideId, startAction)
            }
        })
    }

    /**
     * Runs on the GL thread. The target is compared with the pending location task's id, not the
     * scene's. Example: selected "A", scene on "B", no task, so a switch to "A" starts and the
     * landscape is left for a later refresh. Landscapes are compared by normalized id, and
     * wantReload forces a reopen even when the ids match.
     */
    private fun resolveLocationAndLandscape(callId: String, neededId: String, wantReload: Boolean, needStartAction: Boolean) {
        val currSelected = getSceneState().location.id
        val task = locationTask
        val isSelectedLocation = (if (task != null) task.locationId else currSelected) == callId
        var needReopen = true
        if (!isSelectedLocation) {
            atomicSelectLocation(callId, needStartAction)
            return
        }
        if (locationTask != null) {
            return
        }

        // A landscape still opening counts as the current one, so the same id is not opened twice.
        var currOpenedId = glView.landscapeHost.landscape.info?.id
        val openTask = landscapeTask
        if (openTask != null) {
            currOpenedId = openTask.landscapeId
            p("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }

        if (!wantReload) {
            if (LandscapeInfo.normalizeId(currOpenedId) == LandscapeInfo.normalizeId(neededId)) {
                needReopen = false
            }
        }

        p(
            "glAtomicResolveSelectedLocationAndLandscape()"
                    + " needLandscapeSwitch=" + needReopen
                    + ", reloadPending=" + wantReload
                    + ", currentLandscapeId=" + currOpenedId
                    + ", landscapeId=" + neededId
        )
        if (needReopen) {
            openLandscape(neededId, needStartAction)
        }
    }

    /**
     * Main thread; pair each call with afterNativeWindowClosed. The counter rises even when
     * requestPause is false, but only a true requestPause adds an animator pause on the GL thread.
     */
    fun beforeNativeWindowOpen(requestPause: Boolean = true) {
        if (sVerbose) {
            p("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter)
        }

        AppContext.mainThreadController.assertThread()
        nativeWindowCounter += 1
        onNativeWindowOpening.dispatch()
        glThreadController.post {
            if (sVerbose) {
                p("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (!disposed && requestPause) {
                adjustPause(1)
            }
        }
    }

    /**
     * Asking again for the landscape already opening returns the running task; any other id
     * cancels it first. The LandscapeTaskFinishListener clears the field when the task ends.
     */
    fun openLandscape(landscapeId: String, needStartAction: Boolean): LandscapeOpenTask {
        if (!preloadComplete) {
            throw IllegalStateException("still preloading")
        }

        val currentTask = landscapeTask
        if (currentTask != null) {
            if (currentTask.landscapeId == landscapeId) {
                return currentTask
            }

            currentTask.cancel()
        }

        val nest = glView.landscapeHost.nest
        val task = LandscapeOpenTask(nest, landscapeId)
        task.onFinishCallback = LandscapeTaskFinishListener(task, this)
        task.start()
        glView.ui.runTask(task, needStartAction)
        landscapeTask = task
        return task
    }

    fun setPendingRedraw(value: Boolean) {
        pendingRedraw = value
    }

    /**
     * GL thread, after the preload. A null id is logged and ignored, and the current id is a
     * no-op. A previous switch is cancelled. The progress page opens on the GL thread, while its
     * location text is set on the main thread.
     */
    fun atomicSelectLocation(locationId: String?, needStartAction: Boolean) {
        glThreadController.assertThread()

        if (!preloadComplete) {
            throw IllegalStateException("still preloading")
        }

        if (locationId == null) {
            severe("atomicSelectLocation(), locationId=null, skipped")
            return
        }

        val location = getSceneState().location
        if (location.id == locationId) {
            return
        }

        val nest = glView.landscapeHost.nest
        val task = SelectLocationTask(location, nest, locationId)
        locationTask?.cancel()

        locationTask = task
        task.onFinishCallback = selectLocationFinishListener
        val progressPage = glView.ui.rootPage.progressPage
        progressPage.open()
        AppContext.mainThreadController.post {
            if (!disposed) {
                progressPage.showLocation(locationId)
            }
        }

        glView.ui.runTask(task, needStartAction)
    }

    /**
     * Stamping now restarts the binding prompt timeout that onLandscapeOrganizerResult checks.
     */
    private fun applySelectedBinding(selectedId: String?) {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = Settings.now()
        bindLandscape(YoModel.landscapeManager.selectedLandscapeId, selectedId)
        runPrepareHook()
    }

    /**
     * Deferred until after the next frame; the listener is not added if the window was disposed by
     * then.
     */
    private fun registerDialogListener() {
        glView.frameController.postAfterFrame(object : GlCallback {
            override fun run() {
                if (getDisposed()) return
                glView.ui.rootPage.addListener(dialogListener)
            }
        })
    }

    /**
     * GL thread only.
     */
    fun setMode(value: WindowMode) {
        glThreadController.assertThread()
        if (mode == value) return

        mode = value
        onModeChanged.dispatch()
    }

    /** The system bars' heights over the window, from the activity's insets. */
    fun setSafeInsets(top: Int, bottom: Int) {
        // Unchanged insets do nothing. Before the thread controller is set, the values are stored
        // without any dispatch.
        if (safeInsetTop == top && safeInsetBottom == bottom) return
        safeInsetTop = top
        safeInsetBottom = bottom
        if (this::glThreadController.isInitialized) {
            glThreadController.post { onSafeInsetsChange.dispatch() }
        }
    }

    /**
     * Each call builds a new controller through createBannerController.
     */
    fun getBannerController(): BannerController {
        return createBannerController()
    }

    private fun goLiveIfPending() {
        if (!goLivePending) return

        goLivePending = false
        getSceneState().momentController.goLive()
    }

    fun setSurfaceReady(value: Boolean) {
        surfaceReady = value
    }

    /**
     * The GL controller is marked disposed only if the surface was ready. Every pending task is
     * cancelled and cleared. Listener removal mirrors setup: the scene listeners are removed only
     * after a complete preload, and the afterPreload ones only when soundInitialized shows they
     * were added.
     */
    open fun dispose() {
        if (surfaceReady) {
            glThreadController.markDisposed(true)
        }

        disposed = true
        preloadTask?.cancel()
        preloadTask = null
        locationTask?.cancel()
        locationTask = null
        landscapeTask?.cancel()
        landscapeTask = null

        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.has(randomChangeCallback)) {
            randomController.onSwitch.remove(randomChangeCallback)
        }
        val locationStartSignal = YoModel.locationManager.onStart
        if (locationStartSignal.has(locationStartCallback)) {
            locationStartSignal.remove(locationStartCallback)
        }

        if (preloadComplete) {
            getSceneState().location.onChange.remove(locationDeltaListener)
            getSceneState().momentModel.changeEvent.remove(landscapeChangeListener)
        }

        if (soundInitialized) {
            if (editLandscapeController.isOpen()) {
                editLandscapeController.dispose()
            }
            YoModel.locationManager.onChange.remove(::onLocationManagerChange)
            YoModel.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.onShake.remove(shakeListener)
            accelerometerController.setRunning(false)
            YoModel.options.optionsChanged.remove(optionsListener)
        }

        onDisposed()
    }

    fun setPopupAdController(value: NativePopupAdController?) {
        popupAdController = value
    }

    fun getKeepAwake(): Boolean {
        return keepAwake
    }

    fun getPendingRedraw(): Boolean {
        return pendingRedraw
    }

    /**
     * Restores a count of open native windows, and only into a zero counter; otherwise it throws.
     * Example: value 2 sets the counter to 2 and adds two pauses on the GL thread.
     */
    fun restoreNativeWindowCounter(value: Int) {
        val counter = nativeWindowCounter
        if (counter != 0) {
            AppLogger.putInt("myNativeWindowCounter", counter)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = value
        onNativeWindowOpening.dispatch()
        glThreadController.post {
            p("requesting pause, count=" + value)
            adjustPause(value)
        }
    }

    fun getDisposed(): Boolean {
        return disposed
    }

    /*
     * The preload's names for the window's state and calls.
     */
    fun isDisposed(): Boolean = disposed

    fun onPreloadFinish() = afterPreload()

    val id: String
        get() = getClientItem()

    val locationState: SceneState
        get() = getSceneState()

    /*
     * The landscape editor's names.
     */
    val resumeSignal: Signal
        get() = onResumed

    @get:JvmName("sceneStateValue")
    val sceneState: SceneState
        get() = getSceneState()

    val landscapeOpenTask: LandscapeOpenTask?
        get() = getLandscapeTask()

    fun getPlatformUi(): NativeUi = nativeUi

    fun setThreadController(value: ThreadController) {
        glThreadController = value
    }

    /*
     * The HUD's names for the window's mode and its change signal.
     */
    val windowMode: WindowMode
        get() = getMode()

    val onWindowModeChange: Signal
        get() = onModeChanged

    fun getGlRoot(): GlView = glView

    fun setLandscapeTask(value: LandscapeOpenTask?) {
        landscapeTask = value
    }

    fun getPreloadComplete(): Boolean {
        return preloadComplete
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun getSurfaceReady(): Boolean {
        return surfaceReady
    }

    fun setPreloadTask(value: PreloadTask?) {
        preloadTask = value
    }

    fun isNativeWindowOpen(): Boolean {
        return nativeWindowCounter > 0
    }

    fun setFrameSkip(value: Int) {
        frameSkip = value
    }

    fun getPaused(): Boolean {
        return paused
    }

    protected fun setLocationTask(value: SelectLocationTask?) {
        locationTask = value
    }

    fun getInteractive(): Boolean {
        return interactive
    }

    fun getSoundInitialized(): Boolean {
        return soundInitialized
    }

    fun getStopped(): Boolean {
        return stopped
    }

    /**
     * The surprise starts on the GL thread unless its controller is disposed.
     */
    fun applyLandscapeName(name: String) {
        glThreadController.post {
            if (!glThreadController.isDisposed()) {
                glView.landscapeHost.landscape.startSurprise(name)
            }
        }
    }

    fun ensureGameScreen() {
        glThreadController.post { ensureGameScreenInternal() }
    }

    /**
     * Creates the game screen at most once; later calls keep the existing screen.
     */
    private fun ensureGameScreenInternal() {
        if (glThreadController.isDisposed()) return
        if (gameController.screen == null) {
            val gameScreen = GameScreen(glView)
            gameController.screen = gameScreen
        }
    }

    fun reloadScene() {
        onReloadScene()
    }

    fun getClientItem(): String {
        return clientItem
    }

    /**
     * Code 14 starts a surprise and returns without any binding or refresh. Codes 15 to 19 run
     * their action or open an editor page, whose close reopens the organizer, then continue with
     * the common handling below.
     */
    private fun onLandscapeOrganizerResult(result: LandscapeOrganizerResult) {
        val locationManager = YoModel.locationManager
        val landscapeManager = YoModel.landscapeManager
        when (result.resultCode) {
            14 -> {
                glThreadController.post {
                    if (!glThreadController.isDisposed()) {
                        glView.landscapeHost.landscape.startSurprise(result.surpriseId)
                    }
                }
                return
            }

            15 -> onLandscapeOrganizerAction(NativeUi.Action.DeleteLandscape)
            16 -> onLandscapeOrganizerAction(NativeUi.Action.DuplicateLandscape)
            17 -> {
                val controller = editLandscapeController
                controller.editPage(controller.horizonPage) { _, _ -> openLandscapeOrganizer() }
            }

            18 -> {
                val controller = editLandscapeController
                controller.editPage(controller.panPage) { _, _ -> openLandscapeOrganizer() }
            }

            19 -> {
                val controller = editLandscapeController
                controller.editPage(controller.skyEdgePage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
        }

        val locationId = locationManager.selectedId
        val resultLandscapeId = result.selectedLandscapeId
        val startLandscapeId = landscapeManager.selectedLandscapeId
        val startBinding = GeoLandscapeBinding.read(locationId)
        val selectedLandscapeId = resultLandscapeId ?: startLandscapeId
        var toPromptBinding = false
        // The binding prompt applies only to the home location with geolocation on. It prompts
        // when the landscape changed, the binding did not, and more than 5 minutes (1 in debug)
        // have passed since the last request. The first time, with no timestamp yet, only records
        // now and does not prompt.
        if (locationId == "#home" && locationManager.isGeoLocationEnabled()) {
            val isLandscapeChange = resultLandscapeId != null && startLandscapeId != resultLandscapeId
            val isBindingChange = startBinding != result.geoLandscapeBinding
            val bindingPromptTimeoutInterval = if (DebugFlags.isDebug) 60000L else 300000L
            val bindingPromptTimeout = Settings.now() - UiOptions.lastGeoLandscapeBindingRequestTimestamp
            var isBindingTimeout = bindingPromptTimeout > bindingPromptTimeoutInterval
            if (Settings.isUnset(UiOptions.lastGeoLandscapeBindingRequestTimestamp)) {
                UiOptions.lastGeoLandscapeBindingRequestTimestamp = Settings.now()
                isBindingTimeout = false
            }
            if (isLandscapeChange && !isBindingChange && isBindingTimeout) {
                toPromptBinding = true
            }
            p(
                "bindingPromptTimeout=" + bindingPromptTimeout + ", isLandscapeChange=" + isLandscapeChange
                        + ", isBindingChange=" + isBindingChange + ", isBindingTimeout=" + isBindingTimeout
                        + ", toPromptBinding=" + toPromptBinding
            )
        }

        // The binding is written before the refresh, so refreshLandscape sees the new landscape
        // for the location.
        bindLandscape(selectedLandscapeId, result.geoLandscapeBinding)
        if (resultLandscapeId != null) {
            val canonicalId = landscapeManager.resolveLandscapeId(resultLandscapeId)
            // Only a landscape id from the result marks a selection; native ids also enter the
            // native history under their canonical form.
            Options.setLandscapeSelected(true)
            if (NativeLandscapeIds.isNative(canonicalId)) {
                Options.nativeLandscapeHistory.add(canonicalId)
            }
        }

        // The pending reload is consumed by the refreshLandscape call just below.
        if (result.isLandscapeModified) {
            LandscapeInfoCollection.getOrNull(selectedLandscapeId)?.isReloadPending = true
        }

        // The closed hook is skipped when a binding prompt, an unlock, a creation or an open
        // dialog follows.
        if (!toPromptBinding && !result.isLandscapeUnlocked && !result.isLandscapeCreated && getDialogs().current == null) {
            onLandscapeOrganizerClosed()
        }

        refreshLandscape(true)
        if (toPromptBinding) {
            val model = GeoLandscapeBindingDialogViewModel(locationId)
            model.selectedId.select(result.geoLandscapeBinding)
            // The answer goes through applySelectedBinding, which rebinds and runs the prepare
            // hook. The return keeps that hook from also running here.
            nativeUi.showGeoLandscapeBindingDialog(model) { applySelectedBinding(it as String?) }
            return
        }
        runPrepareHook()
    }

    /**
     * In the editor, back goes to the edit controller on the main thread. In regular mode, it
     * closes the categories view if it is open; any other mode throws.
     */
    fun onBackPressed() {
        val mode = this.mode
        if (mode == WindowMode.EDIT_LANDSCAPE) {
            AppContext.mainThreadController.post { editLandscapeController.onBackAction() }
        } else {
            if (mode != WindowMode.REGULAR) {
                throw IllegalStateException("Unexpected")
            }

            val categories = glView.landscapeHost.nest.categoriesViewModel
            if (categories.isOpen()) {
                categories.close()
            }
        }
    }

    fun getMode(): WindowMode {
        return mode
    }

    fun getSceneState(): SceneState {
        return glView.sceneState
    }

    /**
     * The window's scene state (its location and moment).
     */
    val model: SceneState
        get() = getSceneState()

    /**
     * Selects "#home" and commits it; the location manager's change listeners take it from there.
     */
    private fun resetToHome() {
        p("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.commit()
        onResetToHome.dispatch()
    }

    private fun runPrepareHook() {
        onPrepareContent()
    }

    /**
     * A paused window plays at volume 0; otherwise it uses the current volume option.
     */
    private fun applySoundVolume() {
        val volume = SoundOptions.volume
        soundManager.setVolume(if (paused) 0.0f else volume)
    }

    /**
     * Setting the same value again dispatches nothing.
     */
    fun setKeepAwake(value: Boolean) {
        if (keepAwake == value) return
        keepAwake = value
        onKeepAwakeChanged.dispatch()
    }

    private fun requestRedraw() {
        // post defers the redraw to the main thread after the current work; the disposed
        // check drops it after dispose.
        AppContext.mainThreadController.invokeLater {
            if (!disposed) {
                onRedraw.dispatch()
            }
        }
    }

    /**
     * A positive delta requests that many pauses, a negative one releases them.
     */
    private fun adjustPause(delta: Int) {
        // The animator is touched only after the preload. pauseCount is always updated so
        // applyPreload can replay it. Example: delta -1 with pauseCount 1 releases one pause and
        // leaves 0.
        if (preloadComplete) {
            val animator = glView.landscapeHost.animator
            val count = abs(delta)
            for (i in 0 until count) {
                if (delta > 0) {
                    animator.requestPause()
                } else {
                    animator.releasePause()
                }
            }
        }
        pauseCount += delta
    }

    /**
     * Main thread only. It releases the initial pause and activates the scene on the GL thread; a
     * second call without stopContent throws.
     */
    private fun startContent() {
        AppContext.mainThreadController.assertThread()
        if (contentStarted) {
            throw IllegalStateException("Check failed.")
        }
        contentStarted = true
        if (sVerbose) {
            p("YoWindow.startContent()")
        }
        accelerometerController.setRunning(true)
        onContentStart()
        glThreadController.post {
            if (!disposed) {
                adjustPause(-1)
                getSceneState().setActive(true)
            }
        }
    }

    /**
     * The mirror of startContent: one pause is added and the scene is deactivated on the GL
     * thread. onStopContent runs right after the post, not after that work.
     */
    private fun stopContent() {
        AppContext.mainThreadController.assertThread()
        if (!contentStarted) {
            throw IllegalStateException("Check failed.")
        }
        contentStarted = false
        if (sVerbose) {
            p("YoWindow.stopContent()")
        }
        accelerometerController.setRunning(false)
        glThreadController.post {
            if (!disposed) {
                if (sVerbose) {
                    p("YoWindow.stopContent(), before requestPause()")
                }
                adjustPause(1)
                getSceneState().setActive(false)
            }
        }
        onStopContent()
    }

    protected fun afterPreloadApplied() {
    }

    open fun onDisposed() {
    }

    protected abstract fun onScenePreloaded()

    protected abstract fun onReloadScene()

    protected abstract fun createBannerController(): BannerController

    protected abstract fun createDialogs(): WindowDialogs

    protected abstract fun onLandscapeOrganizerAction(action: NativeUi.Action)

    protected abstract fun createPopupAdController(): NativePopupAdController

    protected abstract fun createHud(): Hud

    protected abstract fun onPreloadApplied()

    protected abstract fun onPrepareContent()

    abstract fun isVisible(): Boolean

    protected abstract fun onPauseScene()

    protected abstract fun onResumeScene()

    protected abstract fun onContentStart()

    protected abstract fun onStopContent()

    abstract fun onLandscapeOrganizerClosed()

    /**
     * Added to the accelerometer's shake signal in afterPreload; a shake only writes a log line.
     */
    class ShakeListener internal constructor() : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            p("onShake()")
        }
    }

    enum class WindowMode {
        REGULAR,
        EDIT_LANDSCAPE
    }

    /**
     * openLandscape attaches one to each task it starts.
     */
    class LandscapeTaskFinishListener internal constructor(
        private val landscapeTask: LandscapeOpenTask,
        private val window: AppWindow
    ) : Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            // The finished task is disposed; the field is cleared only when it still holds this task.
            landscapeTask.dispose()
            if (window.getLandscapeTask() == landscapeTask) {
                window.setLandscapeTask(null)
            }
        }
    }

    companion object {
        /**
         * sVerbose defaults to true, so the lifecycle log lines run unless it is turned off.
         */
        @JvmField
        var sForceReload: Boolean = false

        @JvmField
        var sVerbose: Boolean = true

        val debug: Boolean
            get() = sVerbose

        /**
         * Set for a test run of the app (the host skips what a test does not need).
         */
        @JvmField
        var isTestRun: Boolean = false
    }
}

/*
 * The window's stopped and surface-ready states as the preload reads them.
 */
val AppWindow.stopped: Boolean
    get() = getStopped()

/**
 * Read-only views of the window's getters.
 */
val AppWindow.surfaceReady: Boolean
    get() = getSurfaceReady()

val AppWindow.paused: Boolean
    get() = getPaused()

/**
 * The setter goes through setMode, so it must run on the GL thread.
 */
var AppWindow.mode: AppWindow.WindowMode
    get() = getMode()
    set(value) = setMode(value)
