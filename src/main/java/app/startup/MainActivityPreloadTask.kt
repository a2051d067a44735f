/*
 * Drives app startup as a chain of wait tasks added to the preload composite. doInit adds a wait
 * that completes after several queued hops, and its success starts audio setup and the model load,
 * guarded by hostLoadedTask. When the model is loaded, finishLoading creates the GL surface view,
 * decides on ads, tells the window the host is ready and then releases hostLoadedTask. The surface
 * view's one-shot creation listener hands its thread controller to the window, starts GL preload
 * and completes surfaceCreatedTask. Location auto-detection, with an optional first-launch
 * permission prompt, is supplied through createFallbackLocationTask.
 */
package app.startup

import android.content.Context
import android.widget.RelativeLayout
import app.host.LocationCacheManager
import app.main.SplashIntentChecker
import app.preload.PreloadTask
import app.preload.WindowAdConfig
import app.tasks.Host
import j9.BuildInfo
import app.core.AppContext
import app.core.DebugFlags
import app.core.GlCallback
import gl.GlSurfaceView
import app.core.LocationIdResolver
import network.NetworkState
import app.storage.PermissionResultCallback
import app.gl.GlView
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitScreenTask
import settings.Settings
import yo.lib.mp.model.options.SoundOptions
import analytics.Analytics as Telemetry
import util.Assertions
import util.LocationPermission
import yo.core.options.AppPrefs
import yo.core.options.Options
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdLoadTask

class MainActivityPreloadTask(window: MainActivity2) : PreloadTask(window) {
    /**
     * The constructor argument, kept with its MainActivity2 type for the window calls made below.
     */
    private val window2: MainActivity2

    init {
        this.window2 = window
        this.setName("MainActivity.preload task")
    }

    /**
     * Non-null only from setupSurfaceView until runSurfaceCreated completes it; null afterwards
     * marks a repeated call.
     */
    private var surfaceCreatedTask: Task2? = null
    /**
     * Set only in setupSurfaceView; createGlView reads it unchecked, so it must run after that.
     */
    lateinit var glSurfaceView: GlSurfaceView
    private lateinit var firstLocationPermissionTask: WaitScreenTask
    private val surfaceCreatedListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Removing itself first makes this a one-shot handler for each registration.
            this@MainActivityPreloadTask.glSurfaceView.onSurfaceCreated.removeListener(this)
            log("win.preload.onGLSurfaceCreated(), threadController=" + this@MainActivityPreloadTask.glSurfaceView.threadController)

            log(BuildInfo.getSummary())
            // The window gets the surface's thread controller before GL preload starts and before
            // the surface task is completed.
            this@MainActivityPreloadTask.window.setThreadController(this@MainActivityPreloadTask.glSurfaceView.threadController)
            this@MainActivityPreloadTask.startGlPreload()
            // Completion is deferred to a later turn of the queue, after startGlPreload has
            // returned.
            AppContext.threadController.post {
                this@MainActivityPreloadTask.runSurfaceCreated()
            }
        }
    }
    private lateinit var hostLoadedTask: WaitScreenTask

    override fun doFinish(me: TaskEvent) {
        super.doFinish(me)
        // The task can end before the model has loaded, and reading an unset lateinit property
        // would throw.
        if (this::glSurfaceView.isInitialized) {
            this.glSurfaceView.onSurfaceCreated.removeListener(surfaceCreatedListener)
        }
    }

    override fun doInit() {
        super.doInit()
        val startedTask = WaitScreenTask()
        // Whether loading goes on is decided by this wait's outcome in afterIdleWait.
        startedTask.setOnFinishCallbackFun { e -> this@MainActivityPreloadTask.afterIdleWait(e) }
        this.add((startedTask))
        AppContext.threadController.post {
            this@MainActivityPreloadTask.onStarted(startedTask)
        }
    }

    private fun runSurfaceCreated() {
        if (surfaceCreatedTask == null) {
            // A null task has already been completed or was never created, so a repeat is only
            // logged.
            severe("onGLSurfaceCreated() called for the second time")
        } else {
            // On cancellation the task stays pending and the field stays set.
            if (isCancelled()) {
                return
            }
            surfaceCreatedTask?.done()
            surfaceCreatedTask = null
        }
    }

    private fun afterIdleWait(event: TaskEvent) {
        // On a failed wait no model load starts and hostLoadedTask is never created.
        if (event.task.isSuccess) {
            this.configureAudio()
            // Added before Host.load starts, so the preload cannot finish while the model is
            // loading.
            this.hostLoadedTask = WaitScreenTask()
            (this.add(this.hostLoadedTask))
            Host.loadModel(object : GlCallback {
                override fun run() {
                    // Skipping finishLoading on cancel leaves hostLoadedTask pending, so no
                    // surface view or ads are set up.
                    if (this@MainActivityPreloadTask.isCancelled()) {
                        return
                    }

                    this@MainActivityPreloadTask.finishLoading()
                }
            })
        }
    }

    private fun configureAudio() {
        this.window.setSoundEnabled(true)
        val soundOptions = SoundOptions
        this.window.setSoundOptions(soundOptions)
    }

    // The idle wait hops through the main thread queue three times before completing.
    private fun onStarted(startedTask: WaitScreenTask) {
        AppContext.threadController.post {
            this@MainActivityPreloadTask.waitIdleSecondStage(startedTask)
        }
    }

    private fun waitIdleSecondStage(startedTask: WaitScreenTask) {
        AppContext.threadController.post {
            this@MainActivityPreloadTask.onIdle(startedTask)
        }
    }

    private fun onIdle(startedTask: WaitScreenTask) {
        if (this.isCancelled()) {
            return
        } else {
            startedTask.done()
        }
    }

    private fun finishLoading() {
        // The surface view and the ad decision come before onHostReady, and hostLoadedTask is
        // released last, after all of them.
        this.setupSurfaceView()
        this.setupAdvertising()
        this.window2.onHostReady()
        this.hostLoadedTask.done()
    }

    private fun setupAdvertising() {
        val adController: YoAdvertising = YoModel.ad
        if (this.window.getAdMode() == 1) {
            adController.consentController
        }
        // Ads need a free, non-trial license, a resolved location, no debug hide flag, an unloaded
        // LocationCacheManager and ads not disabled in Settings.
        var showAds = false
        if (YoModel.licenseManager.isFree && LocationIdResolver.isResolved() && !YoModel.licenseManager.isTrial && !DebugFlags.hideAds && !DebugFlags.hideAdsForTest) {
            if (!LocationCacheManager.loaded) {
                if (!Settings.isAdsDisabled()) {
                    showAds = true
                }
            }
        }
        if (showAds && !Settings.isAdsDisabled()) {
            this.window2.setupAds()
        }
        YoModel.licenseManager
        // The post-splash interstitial also needs ad mode 1, and each check below returns early,
        // before the pending flag is set.
        if (showAds && this.window.getAdMode() == 1) {
            val consentController = adController.consentController
            val config: WindowAdConfig = this.window.config
                ?: throw IllegalStateException("Required value was null.".toString())
            if (!adController.canRequestAds || !YoModel.remoteConfig.toShowPostSplashInterstitial() || Options.isPostSplashAdDisabled()) {
                return
            }
            if (!config.enabled) {
                return
            }
            val intent = this.window2.getActivity().intent
            if (SplashIntentChecker.isSplashIntent(intent)) {
                return
            }
            if (!NetworkState.isConnected()) {
                return
            }
            if (!this.window2.canShowInterstitial()) {
                return
            }
            // Set only once every check above has passed.
            this.window2.setPostSplashAdPending(true)
            val timeoutSec: Long = YoModel.remoteConfig.getLongParameter("psi_load_timeout_sec")
            val t = NativeSplashAdLoadTask(adController.nativeSplashOwner)
            t.setName("psi")
            // The remote value is in seconds; for example 5 becomes 5000 ms.
            t.timeoutMs = timeoutSec * 1000
            this.add(t, true)
        }
    }

    private fun setupSurfaceView() {
        // -1 is MATCH_PARENT for both sides; a debug size other than -1 replaces that side in
        // pixels.
        val layoutParams = RelativeLayout.LayoutParams(-1, -1)
        val debugWidth = DebugFlags.surfaceWidth
        if (debugWidth != -1) {
            layoutParams.width = debugWidth
        }
        val debugHeight = DebugFlags.surfaceHeight
        if (debugHeight != -1) {
            layoutParams.height = debugHeight
        }
        this.glSurfaceView = GlSurfaceView(this@MainActivityPreloadTask.window2)
        if (DebugFlags.isGlDebug) {
            val glSurfaceRenderer = this.glSurfaceView.renderer
            glSurfaceRenderer.setMonitor(this.window2.getRenderMonitor())
            this.glSurfaceView.setDebugFlags(3)
        }
        this.window2.getMainLayout().addView(this.glSurfaceView, layoutParams)
        val surfaceCreatedTask = WaitScreenTask()
        surfaceCreatedTask.setName("Surface Created")
        // Started and added before the listener is registered, so the preload waits on it until
        // the creation callback completes it.
        surfaceCreatedTask.start()
        (this.add(surfaceCreatedTask))
        this.surfaceCreatedTask = surfaceCreatedTask
        this.glSurfaceView.onSurfaceCreated.addListener(surfaceCreatedListener)
    }

    protected override fun createGlView(id: String): GlView {
        return GlView(this@MainActivityPreloadTask.window2, this@MainActivityPreloadTask.glSurfaceView.renderer, this@MainActivityPreloadTask.window2)
    }

    protected override fun createFallbackLocationTask(): Task2? {
        val telemetry = Telemetry
        telemetry.event("create_location_autodetect_task", null)
        val context: Context = AppContext.getContext()
        val locationManager = YoModel.locationManager
        val systemServices = Assertions.isLocationAvailable(context)
        // Needs both auto-detect enabled in the geo options and location available from the
        // system; otherwise it logs unavailability and returns null.
        if (locationManager.geoWatcher.getOptions().isAutoDetect() && systemServices) {
            telemetry.event("location_detection_available", null)
            val compositeTask = CompositeTask()
            compositeTask.setName("GeoLocation auto-detect composite")
            // The prompt is only for a launch that hasn't seen location onboarding and where
            // permissions can be requested.
            val requestPermissionOnFirstLaunch = !AppPrefs.isLocationOnboardingSeen && Assertions.canRequestPermissions
            if (requestPermissionOnFirstLaunch) {
                val waitLocationPermissionTask = WaitScreenTask()
                firstLocationPermissionTask = waitLocationPermissionTask
                firstLocationPermissionTask.setName("App.myFirstLocationPermissionTask")
                compositeTask.add(firstLocationPermissionTask)
            }

            // The location request is always added, after the permission wait when there is one.
            compositeTask.add(this.createLocationRequestTask(), false, "successive")
            if (!requestPermissionOnFirstLaunch) {
                return compositeTask as Task2
            }

            firstLocationPermissionTask.start()
            val permissions = LocationPermission.getPermissions()
            // Stopping the launch stuck timer keeps time spent in the permission dialog out of
            // that measurement.
            super.getLaunchStuckTimer().stop()
            this.setWindowStarted(true)
            this.window2.requestPermissions(permissions, object : PermissionResultCallback {
                override fun onResult(grantResults: IntArray) {
                    // The window-started flag is raised only while the permission request is open.
                    this@MainActivityPreloadTask.setWindowStarted(false)
                    // Completes whatever the grant results are, letting the composite move on to
                    // the location request.
                    firstLocationPermissionTask.done()
                }
            })
            return compositeTask as Task2
        }

        telemetry.event("location_detection_unavailable", null)
        return null
    }
}
