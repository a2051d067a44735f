/*
 * Keeps a live wallpaper's GL scene in step with the app's location, landscape, options and sound
 * state. After onGlPreloaded, a preload listener subscribes the view events and then, on the main
 * thread, attaches the "#home" location info and the location listeners. Location, option,
 * random-landscape and moment changes all funnel into updateLocation. updateLocation resolves ids
 * on the caller's thread and posts applyLocation to the GL thread, which either reselects the
 * location or opens a landscape. Two task slots hold the newest SelectLocationTask and
 * LandscapeOpenTask; finish callbacks clear a slot only if it still holds the finishing task.
 * Queued work checks myIsDisposed and returns once dispose has run.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import yo.core.options.GeneralOptions
import ee.LoadMonitor
import rs.core.thread.Threads
import app.preload.SelectLocationTask
import app.location.LocationDelta
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager
import kj.ViewController
import app.landscape.LandscapeOpenTask
import app.logging.AppLogger
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ValueEvent
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadUtil
import app.sound.SoundManager
import app.tasks.Host
import app.tasks.WidgetMomentChangeEvent
import app.core.AppContext
import app.debug.Log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Work moves between the main thread (Threads.getMain and AppContext's mainThreadController) and
 * engine.glThreadController, so each private method expects to run on the thread its caller queued
 * it to.
 */
class WallpaperController(val engine: Wallpaper.RsxGlWallpaperEngine) {
    companion object {
        /**
         * Shared by all instances. It gates the info logs in init, dispose and the pause and
         * resume sleep calls.
         */
        @JvmField
        var debugLog = false
    }

    private var attached = false
    /**
     * Set only by onGlPreloaded. It gates applyLocation, updateAnimationMode, the renderer sleep
     * calls and part of the listener removal in dispose.
     */
    private var myGlReady = false
    /**
     * Set first thing in dispose, so lambdas that are already queued on either thread see it and
     * return without touching the scene.
     */
    private var myIsDisposed = false
    /**
     * Starts true, so renderFrame renders continuously until updateAnimationMode finds
     * GeneralOptions.isAnimated() false and flips it.
     */
    private var animationMode = true

    /**
     * Set while paused.
     */
    private var myPaused: Boolean = false
    private var renderHelper: RenderHelper? = null
    /**
     * Assigned first in attachLocationTask. applyLocationAsync and dispose test isInitialized
     * before using it.
     */
    private lateinit var locationInfo: LocationInfo
    private var myLandscapeTask: LandscapeOpenTask? = null
    /**
     * Non-null while a location selection is in flight. selectLandscape and
     * applyLandscapeSelection then skip openLandscape.
     */
    private var mySelectLocationTask: SelectLocationTask? = null
    /**
     * Null means "#home". It is set only by dispatchMomentChange, when a moment event names a
     * location the controller has not selected.
     */
    private var myLocationId: String? = null

    init {
        if (debugLog) Log.info("WallpaperController()")
    }

    val sound = SoundManager()

    /**
     * Every LoadMonitor change calls subscribeEvents again, which re-adds the view listeners and
     * posts another attach of "#home".
     */
    private val preloadListener = object : LoadMonitor.Listener {
        override fun onChange(value: Boolean) {
            subscribeEvents()
        }
    }

    private val locationManagerListener = object : EventListener<ValueEvent> {
        override fun onEvent(value: ValueEvent) {
            updateLocation(false)
        }
    }

    /**
     * The home landscape id is resolved on the thread that delivers the event. Only the selection
     * step is enqueued to the GL thread.
     */
    private val homeLandscapeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val homeLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")

            engine.glThreadController.enqueue { updateHomeLandscapeTask(homeLandscapeId) }
        }
    }

    private val landscapeContextListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
        }
    }

    private val renderListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            engine.glSurfaceView().requestRender()
        }
    }

    /**
     * The event value is cast to LocationDelta, so any other payload throws. Only deltas with
     * refreshHome set trigger a main-thread updateLocation.
     */
    private val locationSwitchListener = object : EventListener<ValueEvent> {
        override fun onEvent(value: ValueEvent) {
            if (myIsDisposed) return

            val delta = value.value as LocationDelta
            if (delta.refreshHome) {
                Threads.getMain().enqueue { updateLocation(false) }
            }
        }
    }

    /**
     * Held in a field so contains, subscribe and remove all see the same function instance. A
     * fresh lambda at each call site would never match the one already subscribed.
     */
    private val randomSwitchListener: () -> Unit = { onRandomLandscapeChange() }

    /**
     * Any options change after dispose throws here. dispose removes this listener only if GL was
     * ready.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (myIsDisposed) {
                Log.error("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            checkDeviceSettings()
        }
    }

    private val locationChangeListener = object : EventListener<WidgetMomentChangeEvent> {
        override fun onEvent(value: WidgetMomentChangeEvent) {
            engine.glThreadController.execute { dispatchMomentChange(value) }
        }
    }

    /**
     * Runs on the GL thread. It copies the moment into the GL moment model, then invalidates and
     * commits it so the scene sees the new time.
     */
    private fun dispatchMomentChange(e: WidgetMomentChangeEvent) {
        val momentModel = engine.glModel.momentModel
        momentModel.moment.assign(e.moment)
        momentModel.invalidate()
        momentModel.commit()
        val locationController = engine.glModel.locationController

        // A location is reselected only when the event's id matches neither the selected nor the
        // resolved id. With selectedId "#home", resolvedId "42" and an event for "42", nothing is
        // reselected.
        if (locationController.selectedId != e.locationId && locationController.resolvedId != e.locationId) {
            // The pending task is cancelled and myLocationId is remembered here, so later calls to
            // updateLocation target this location rather than "#home".
            mySelectLocationTask?.cancel()
            myLocationId = e.locationId
            atomicSelectLocation(e.locationId, false)
        }
    }

    /**
     * Runs on the GL thread, posted by applyLocationAsync. A null landscapeId is passed to
     * setLandscapeId for every location except "#home".
     */
    private fun startSelectLocationTask(view: ViewController, locationId: String, landscapeId: String?, force: Boolean) {
        if (myIsDisposed) return

        val locationController = engine.glModel.locationController
        val task = SelectLocationTask(locationController, view.scene.renderer.renderContext, locationId)
        task.setLandscapeId(landscapeId)
        // The callback is attached before runTask; it compares against mySelectLocationTask, which
        // is set to this task before it starts.
        task.onFinishCallback = SelectLocationFinishCallback()
        // The old task is cancelled before the new one starts; mySelectLocationTask always ends up
        // pointing at the newest task.
        val runningTask = mySelectLocationTask
        if (runningTask != null) {
            Log.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=$locationId")
            runningTask.cancel()
        }
        mySelectLocationTask = task
        engine.getView().controller.runTask(task, force)
    }

    /**
     * Runs on the GL thread. View event subscription is deferred until the view's LoadMonitor
     * reports a change.
     */
    private fun onGlPreloadedTask() {
        engine.getView().controller.loadMonitor.addListener(preloadListener)
    }

    /**
     * Runs on the main thread. updateVolume, reached through checkDeviceSettings, asserts the main
     * thread.
     */
    private fun onGlPreloadedSelect(locationId: String) {
        if (myIsDisposed) return

        checkDeviceSettings()
        YoModel.options.onChange.add(optionsListener)
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomLandscapeController = landscapeManager.randomController
        // The random landscape rotation is tracked only outside preview mode.
        if ("#random" == landscapeId && !engine.isPreviewMode()) {
            randomLandscapeController.seeCurrent()
            if (!randomLandscapeController.onSwitch.contains(randomSwitchListener)) {
                randomLandscapeController.onSwitch.subscribe(randomSwitchListener)
            }
        }
    }

    /**
     * Expects an already resolved id; ids starting with "#" are logged and rejected. The
     * comparison is made against the pending landscape task's id, or else the one shown now.
     */
    private fun selectLandscape(landscapeId: String) {
        val landscape = engine.getView().scene.landscape
        if (landscapeId.startsWith("#")) {
            AppLogger.instance.putValue("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val info = checkNotNull(landscape.info)
        val glId = info.id
        val landscapeTask = myLandscapeTask
        // With a pending task for "b" while "a" is shown, a request for "b" returns here and a
        // request for "a" cancels "b" and reopens "a".
        val taskId = if (landscapeTask != null) landscapeTask.landscapeId else glId
        if (taskId == landscapeId) {
            return
        }

        if (null != mySelectLocationTask) {
            return
        }
        openLandscape(landscapeId, false)
    }

    /**
     * Runs on the GL thread. If the pending or current location differs, the whole location is
     * reselected and the landscape id is dropped. Otherwise only the landscape is compared.
     */
    private fun applyLandscapeSelection(locationId: String, landscapeId: String, force: Boolean) {
        val currentId = engine.glModel.locationController.selectedId
        val selectTask = mySelectLocationTask
        val selectedId = if (selectTask != null) selectTask.locationId else currentId
        if (selectedId != locationId) {
            atomicSelectLocation(locationId, force)
            return
        }
        val info = checkNotNull(engine.getView().scene.landscape.info)
        val glId = info.id
        val landscapeTask = myLandscapeTask
        val taskId = if (landscapeTask != null) landscapeTask.landscapeId else glId
        // Unlike selectLandscape, ids are compared after LandscapeInfo.normalizeId, so forms that
        // normalize alike are treated as equal.
        if (LandscapeInfo.normalizeId(taskId) == LandscapeInfo.normalizeId(landscapeId)) {
            return
        }

        if (null != mySelectLocationTask) {
            return
        }
        openLandscape(landscapeId, false)
    }

    /**
     * Runs on the GL thread. One frame is rendered before the renderer sleeps, and sleep is
     * requested only once GL is ready.
     */
    private fun selectLocationTaskPause() {
        renderFrame()
        if (myGlReady) {
            val renderer = engine.getView().scene.renderer
            if (debugLog) Log.info("onPause() before requestSleep()")
            renderer.requestSleep()
        }
    }

    private fun onRandomLandscapeChange() {
        p("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        updateLocation(false)
    }

    private fun selectLocationTaskResume() {
        renderFrame()
        if (myGlReady) {
            val renderer = engine.getView().scene.renderer
            if (debugLog) Log.info("onResume() before releaseSleep()")
            renderer.releaseSleep()
        }
    }

    /**
     * Runs on whichever thread the LoadMonitor calls back on. The location attachment is always
     * posted to the main thread.
     */
    private fun subscribeEvents() {
        if (myIsDisposed) {
            return
        }
        val viewController = engine.getView().controller
        viewController.onLandscapeContextChange.add(landscapeContextListener)
        viewController.onDisplayChange.add(renderListener)
        viewController.updateView()

        val locationManager = Host.instance.getCloud().getLocations()
        Threads.getMain().post { attachLocationTask(locationManager, "#home") }
    }

    /**
     * Runs on the main thread. It rebinds homeLandscapeListener to this location's info,
     * subscribes to location and controller changes, and registers the GL moment model under
     * locationId.
     */
    private fun attachLocationTask(locationManager: LocationManager, locationId: String) {
        if (myIsDisposed) {
            return
        }

        // Throws if the location manager cannot resolve the id.
        val resolvedId = checkNotNull(locationManager.resolveId(locationId))
        val info = LocationInfoCollection.get(resolvedId)
        info.onChange.add(homeLandscapeListener)
        locationInfo = info
        locationManager.onChange.add(locationManagerListener)
        engine.glModel.locationController.onChange.add(locationSwitchListener)
        val moment = engine.glModel.momentModel.moment
        Host.instance.getMomentController().register(locationId, moment)
        attached = true
        engine.glThreadController.execute { onAttachTask() }
    }

    private fun onAttachTask() {
        if (myIsDisposed) {
            return
        }
        renderFrame()
    }

    /**
     * Must run on the main thread, because updateVolume asserts it. Options and volume are applied
     * first, then the location, and finally the GL-side animation check and scene refresh are
     * posted.
     */
    private fun checkDeviceSettings() {
        checkOptions()
        updateVolume()
        updateLocation(false)
        engine.glThreadController.post { onDeviceSettingsChecked() }
    }

    private fun onDeviceSettingsChecked() {
        if (myIsDisposed) {
            return
        }
        if (myGlReady) {
            updateAnimationMode()
        }
        engine.getView().scene.refresh()
    }

    /**
     * Sound plays only when animation and sound are both on. It stays enabled, though silent, when
     * only animation is off.
     */
    private fun checkOptions() {
        sound.setActive(GeneralOptions.isAnimated() && GeneralOptions.sound.isEnabled)
        sound.setEnabled(GeneralOptions.sound.isEnabled)
    }

    /**
     * check throws before onGlPreloaded. Renderer sleep is toggled only when the animated option
     * has really changed, so repeated calls add no extra sleep or release.
     */
    private fun updateAnimationMode() {
        check(myGlReady)
        val isAnimationMode = GeneralOptions.isAnimated()
        if (animationMode == isAnimationMode) {
            return
        }
        animationMode = isAnimationMode
        val renderer = engine.getView().scene.renderer
        if (isAnimationMode) {
            Log.info("updateAnimationMode() before releaseSleep()")
            renderer.releaseSleep()
        } else {
            Log.info("updateAnimationMode() before requestSleep()")
            renderer.requestSleep()
        }
        renderHelper?.setIdle(!isAnimationMode)
        renderFrame()
    }

    /**
     * Renders continuously in animation mode, otherwise on request only.
     */
    private fun renderFrame() {
        // Throws unless the calling thread has a thread controller. Its queue is flushed so
        // pending work lands before the render mode switches.
        val threadController = ThreadUtil.getCurrentController() ?: throw IllegalStateException("Required value was null.")
        threadController.queue.flush()
        val glSurfaceView = engine.glSurfaceView()
        glSurfaceView.setRenderMode(if (animationMode) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        glSurfaceView.requestRender()
    }

    /**
     * Safe to call repeatedly. The random-landscape subscription is added or removed to match the
     * current landscape choice, and only the resolved ids reach the GL thread.
     */
    private fun updateLocation(force: Boolean) {
        val id: String = myLocationId ?: "#home"
        val landscapeManager = YoModel.landscapeManager
        val landscapeViewId = landscapeManager.findLandscapeIdForLocationId(id)
        val randomLandscapeController = landscapeManager.randomController

        val randomLsActive = randomLandscapeController.onSwitch.contains(randomSwitchListener)
        if ("#random" == landscapeViewId && !engine.isPreviewMode()) {
            if (!randomLsActive) randomLandscapeController.onSwitch.subscribe(randomSwitchListener)
            randomLandscapeController.seeCurrent()
        } else if (randomLsActive) {
            randomLandscapeController.onSwitch.remove(randomSwitchListener)
        }
        val landscapeId = landscapeManager.resolveLandscapeId(landscapeViewId)
        engine.glThreadController.post { applyLocation(id, landscapeId, force) }
    }

    /**
     * Requests that arrive before GL is ready are dropped, not queued. onGlPreloadedSelect
     * triggers a fresh updateLocation later through checkDeviceSettings.
     */
    private fun applyLocation(locationId: String, landscapeId: String, force: Boolean) {
        if (myIsDisposed) return
        if (!myGlReady) return
        applyLandscapeSelection(locationId, landscapeId, force)
    }

    /**
     * Runs on the main thread. If a location was attached, the home landscape listener moves to
     * the new location's info before the GL task is posted.
     */
    private fun applyLocationAsync(locationId: String, view: ViewController, force: Boolean) {
        if (myIsDisposed) return

        if (::locationInfo.isInitialized) {
            locationInfo.onChange.remove(homeLandscapeListener)
            val resolvedId = checkNotNull(Host.instance.getCloud().getLocations().resolveId(locationId))
            locationInfo = LocationInfoCollection.get(resolvedId)
            locationInfo.onChange.add(homeLandscapeListener)
        }

        val homeLandscapeId: String? = if ("#home" == locationId) {
            YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        } else {
            null
        }

        engine.glThreadController.post { startSelectLocationTask(view, locationId, homeLandscapeId, force) }
    }

    private fun updateHomeLandscapeTask(homeLandscapeId: String?) {
        if (myIsDisposed) return
        if (null != homeLandscapeId) {
            selectLandscape(homeLandscapeId)
        }
    }

    /**
     * Cancels both tasks and clears their slots, so their finish callbacks find no match.
     * Listeners added only after GL was ready are removed only in that case.
     */
    fun dispose() {
        if (debugLog) Log.info("WallpaperController.dispose()")

        myIsDisposed = true

        if (myGlReady) {
            val momentChangeEvent = Host.instance.getMomentController().onMomentChange
            momentChangeEvent?.remove(locationChangeListener)

            YoModel.options.onChange.remove(optionsListener)
            renderHelper?.dispose()
        }

        sound.setActive(false)

        myLandscapeTask?.cancel()
        myLandscapeTask = null

        mySelectLocationTask?.cancel()
        mySelectLocationTask = null

        if (myGlReady) {
            Host.instance.getCloud().getLocations().onChange.remove(locationManagerListener)
        }

        if (::locationInfo.isInitialized) {
            locationInfo.onChange.remove(homeLandscapeListener)
            engine.glModel.locationController.onChange.remove(locationSwitchListener)
        }

        val randomLandscapeController = YoModel.landscapeManager.randomController
        if (randomLandscapeController.onSwitch.contains(randomSwitchListener)) {
            randomLandscapeController.onSwitch.remove(randomSwitchListener)
        }
    }

    /**
     * Must run on the GL thread, since it flushes that queue and touches the renderer. A paused
     * wallpaper's renderer is put to sleep here before the first selection is scheduled.
     */
    fun onGlPreloaded() {
        myGlReady = true
        Host.instance.getMomentController().onMomentChange.add(locationChangeListener)

        val tc = engine.glThreadController
        tc.queue.flush()

        val pause = myPaused
        val renderer = engine.getView().scene.renderer
        if (pause) {
            p("glAfterPreload(), before requestSleep() because paused")
            renderer.requestSleep()
        }

        tc.execute { onGlPreloadedTask() }

        val locationId = myLocationId ?: "#home"
        Threads.getMain().post { onGlPreloadedSelect(locationId) }
        // Called last, after myGlReady is set, so its check passes.
        updateAnimationMode()
    }

    /**
     * Sound is stopped, and the random landscape rotation is unsubscribed until updateLocation
     * runs again after resume.
     */
    fun onPause2() {
        myPaused = true
        sound.setActive(false)
        updateVolume()
        if (engine.getView().loadState.isLoaded()) {
            engine.glThreadController.execute { selectLocationTaskPause() }
        }

        val randomLandscapeController = YoModel.landscapeManager.randomController
        if (randomLandscapeController.onSwitch.contains(randomSwitchListener)) {
            randomLandscapeController.onSwitch.remove(randomSwitchListener)
        }
    }

    fun onResume2() {
        myPaused = false
        checkOptions()
        updateVolume()
        // Location and rendering resume only after the model load task has finished and the view
        // is loaded. Otherwise only the options and volume are refreshed.
        if (Task2.isFinished(YoModel.loadTask) && engine.getView().loadState.isLoaded()) {
            updateLocation(false)
            engine.glThreadController.post { selectLocationTaskResume() }
        }
    }

    /**
     * Throws off the main thread.
     */
    fun updateVolume() {
        Threads.getMain().assertThread()
        val volume = GeneralOptions.soundVolume.volume
        // Preview is always silent; the player is resumed only outside preview and while not paused.
        val effectiveVolume = if (engine.isPreviewMode()) 0.0f else volume
        engine.soundController.setVolume(effectiveVolume)
        if (!engine.isPreviewMode() && !myPaused) {
            engine.soundController.player.resume(null)
        }
    }

    fun createRenderHelper() {
        renderHelper = RenderHelper(this)
    }

    /**
     * The previous landscape task is cancelled, and the finish callback is set before runTask so
     * it is attached before the task can finish.
     */
    fun openLandscape(landscapeId: String, force: Boolean) {
        myLandscapeTask?.cancel()
        val renderContext = engine.getView().scene.renderer.renderContext
        val task = LandscapeOpenTask(renderContext, landscapeId)
        task.onFinishCallback = LandscapeTaskFinishCallback(task, this)
        myLandscapeTask = task
        engine.getView().controller.runTask(task, force)
    }

    /**
     * A null id only logs a warning. Otherwise the view is captured now and the work is moved to
     * the main thread.
     */
    fun atomicSelectLocation(locationId: String?, force: Boolean) {
        if (locationId == null) {
            Log.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val view = engine.getView()
        AppContext.instance.mainThreadController.post { applyLocationAsync(locationId, view, force) }
    }

    /**
     * After a task that was not cancelled and had no error, the GL queue is flushed and
     * updateLocation runs again. Landscape changes skipped while the task was pending are then
     * applied.
     */
    inner class SelectLocationFinishCallback : Task2.FinishListener {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask

            if (task === mySelectLocationTask) {
                mySelectLocationTask = null
            }

            if (!task.isCancelled && task.error == null) {
                engine.glThreadController.queue.flush()
                AppContext.instance.mainThreadController.enqueue { updateLocation(false) }
            }
        }
    }

    class LandscapeTaskFinishCallback internal constructor(
        private val myTask: LandscapeOpenTask,
        private val myController: WallpaperController
    ) : Task2.FinishListener {
        override fun onFinish(event: TaskEvent) {
            // The finished task is disposed whether it succeeded, failed or was cancelled; the
            // slot is cleared only if it still holds this task.
            myTask.dispose()
            if (myController.myLandscapeTask === myTask) {
                myController.myLandscapeTask = null
            }
        }
    }
}
