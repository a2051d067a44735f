/*
 * Boots the app process as a single shared object and then loads its model in one task.
 * attachToApplication must come first: it stores the application, creates analytics and crash
 * reporting, sets the build flavor and runs a float self-check, then initHost sets environment
 * flags, storage, locale, options hooks, lifecycle and screen watchers and the image loader.
 * initModel must supply the model before the load finishes, because onLoad and the options
 * listener read it. load starts one HostLoadTask whose finish runs onLoad, which starts the
 * controllers and notifications, posts onStartupFinished to the main loop and sets up advertising
 * last.
 */
package app.tasks

import binding.ActivityComponent as ActivityHost
import aj.ViewConfig
import ui.YoFragment
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.host.HostLoadTask
import app.host.LocationCacheManager as HostModel
import com.google.android.gms.tasks.Task as GmsTask
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import com.squareup.picasso.OkHttp3Downloader
import net.HttpTasks
import da.AndroidOptionsStorage
import da.TemperatureNotification
import yo.lib.mp.model.options.DebugOptions
import g6.ConfigurationUtil
import h6.AdHelper
import i5.Environment
import app.core.GlCallback
import i5.HostLoader
import util.Assertions
import j9.BuildInfo
import j9.Edition
import app.core.LocationIdResolver
import app.core.Store
import app.preload.AppWindow
import androidx.work.WorkManager
import app.location.GeoLocationServices
import util.Item
import app.logging.LibraryConfig
import me.DocumentAccess
import app.locale.LocaleController as YoLocaleController
import app.forecast.WeatherConfig
import app.weather.WeatherManager
import analytics.Analytics
import r5.AnalyticsTracker
import app.logging.AppLogger
import services.CrashReporter as Crashlytics
import app.main.LandscapeCache
import app.main.MainFragment
import rh.NotificationController
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.log
import rs.core.severe
import rs.core.task.Task2 as Task
import rs.core.task.TaskEvent
import rs.lib.android.billing.IAndroidBillingService
import s5.AppInfo
import sh.StatusNotifier
import t5.Clock
import t5.Timer
import rain.notification.RainNotificationController
import app.notify.LandscapeNotificationController
import uh.TemperatureLeapNotificationController
import v5.Format
import app.bind.ActivityBinder
import app.bind.HostEnvironment
import app.bind.ItemLookup
import vh.NotificationIcons
import app.core.AppContext
import app.core.AppContext as MainLoop
import app.core.AppContext as Threads
import app.core.DebugFlags
import w5.Features
import w8.AlarmController
import w9.AdNetworkFactory
import wb.AdsBootstrap
import x8.AlarmActivityRouter
import x8.AlarmConfig
import xb.AndroidFileSystem
import y5.RenderConfig
import app.state.route.RouteState as WidgetSelectionController
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import device.InAppReviewController
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.app.view.ads.AppOpenAdOwner
import yo.core.options.GeneralOptions
import yo.core.options.GeoLocationOptions
import yo.core.options.LaunchStats
import app.tasks.ActivityLifecycleTracker as ActivityLifecycleWatcher
import app.tasks.AppDataPurger as FilesPurgeController
import app.tasks.PlatformFactory as HostFactory
import yo.core.options.OptionsStorage
import yo.core.options.TimeOptions
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService
import yo.host.service.OngoingServiceController
import yo.host.worker.RuConfigDownloadWorker
import yo.host.worker.WeatherDownloadWorksController
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.notification.rain.WeatherUpdateWorker
import java.util.HashMap
import java.util.HashSet

object Host {
    /**
     * Set only by markBusy and cleared only by clearBusy; isBusy reads it, and nothing else in
     * Host does.
     */
    private var busy = false
    /**
     * Clock time of the last endActivity(true) call; stays 0 until such a call.
     */
    var lastTimestamp = 0L
        private set
    /**
     * Assigned in onLoad, so reading it before the load has finished throws
     * UninitializedPropertyAccessException.
     */
    lateinit var widgetSelectionController: WidgetSelectionController
        private set
    /**
     * Last uiMode seen; onConfigurationChanged compares its night bits with the new
     * configuration's and updates it only when night mode flips.
     */
    private var uiMode = 0
    /**
     * Baseline for orientation change checks; initHost sets it to 1
     * (Configuration.ORIENTATION_PORTRAIT) before reading the real value.
     */
    private var orientation = 0
    /**
     * Created in onLoad and kept even when workers are in use and it is never started.
     */
    private var notificationController: NotificationController? = null
    /**
     * When true, these gate Debug method tracing around initHost and around onLoad.
     */
    private val traceInit = false
    private val traceLoad = false
    lateinit var localeController: YoLocaleController
    lateinit var temperatureLeapNotificationController: TemperatureLeapNotificationController
        private set
    lateinit var rainNotificationController: RainNotificationController
        private set
    /**
     * Created on the first options save and reused for every later save.
     */
    private var purgeTimer: Timer? = null
    lateinit var alarmController: AlarmController
        private set
    var statusNotifier: StatusNotifier? = null
        private set
    var ongoingServiceController: OngoingServiceController? = null
        private set
    /**
     * Kept so the controller started in onLoad stays referenced.
     */
    private var postLoadController: PostLoadController? = null

    @JvmField
    var debugFlag = false
    /**
     * Set in attachToApplication just before initHost, which logs the milliseconds elapsed since.
     */
    private var startTimeMs = 0L
    /**
     * Set by attachToApplication; until then getCurrent and getInstance throw.
     */
    private var ourInstance: Host? = null
    /**
     * Becomes true in attachToApplication even if the float self-check then fails and initHost is
     * skipped.
     */
    var isInitialized = false
        private set
    @get:JvmName("analyticsValue")
    lateinit var analytics: Analytics
    lateinit var crashlytics: Crashlytics
    /**
     * Result of createNanTestError; when it is non-null initHost never runs. initError returns it.
     */
    var startupError: Exception? = null
        private set
    private lateinit var application: YoWindowApplication
    @get:JvmName("modelValue")
    lateinit var model: HostModel
    /**
     * Created once by the first load call and reused by every later call; null means no load has
     * begun.
     */
    private var loadTask: HostLoadTask? = null
    /**
     * The geolocation service the provider was last built for; onLoad assigns it, and
     * optionsListener compares the current option against it.
     */
    private lateinit var geoLocationServiceId: String
    lateinit var weatherDownloadWorksController: WeatherDownloadWorksController
        private set
    var activityLifecycle: ActivityLifecycleWatcher? = null
        private set
    lateinit var applicationBackgroundMonitor: ApplicationBackgroundMonitor
    private var onLoadController: OnLoadController? = null
    lateinit var filesPurgeController: FilesPurgeController
        private set
    /**
     * Seeded in initHost from the real screen state and then kept current by screenReceiver.
     */
    private var isScreenOn = false
    /**
     * Number of beginActivity calls minus endActivity calls.
     */
    private var activeCount = 0

    private var onCreateSignal = Signal()
    /**
     * Dispatched when activeCount goes from 0 to 1 and when it returns from 1 to 0; listeners read
     * hasActivity to tell which.
     */
    val activeSignal = Signal()

    @JvmField
    var onScreenOn = Signal()

    @JvmField
    var onScreenOff = Signal()

    @JvmField
    var onNightModeChange = Signal()

    /**
     * Adapter for callers that only know HostLoader; both calls forward to this object's
     * isLoadFinished and load.
     */
    @JvmField
    var loader: HostLoader = object : HostLoader {
        override fun isLoaded(): Boolean {
            return Host.isLoadFinished()
        }

        override fun load(onReady: GlCallback) {
            Host.load(onReady)
        }
    }

    private val appOpenAdOwner by lazy { AppOpenAdOwner() }

    @JvmField
    var hostFactory = HostFactory()

    private var adNetworkFactory = AdNetworkFactory()

    /**
     * Built on first access with the application, so the first access must follow
     * attachToApplication; onLoad initializes it, and a night mode change refreshes it.
     */
    val controller: QmlController by lazy { QmlController(application) }

    /**
     * A set, so adding the same listener twice registers it once, and notification order is not
     * defined.
     */
    private val orientationListeners = HashSet<OrientationListener>()

    /**
     * Turns screen broadcasts into the onScreenOn and onScreenOff signals and dispatches only when
     * isScreenOn actually changes, so repeated broadcasts do not repeat signals. initHost
     * registers it only when AppInfo.trackScreenState is true.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == "android.intent.action.SCREEN_ON") {
                // SCREEN_ON is not taken at face value: the state is queried again. If the query
                // still reports off while isScreenOn is false, nothing is dispatched.
                val screenOn = Assertions.isScreenOn(context)
                if (isScreenOn != screenOn) {
                    isScreenOn = screenOn
                    if (screenOn) {
                        onScreenOn.dispatch()
                    } else {
                        onScreenOff.dispatch()
                    }
                }
                return
            }
            // SCREEN_OFF dispatches only when the screen was recorded as on; a second SCREEN_OFF
            // in a row does nothing.
            if ("android.intent.action.SCREEN_OFF" == action && isScreenOn) {
                isScreenOn = false
                onScreenOff.dispatch()
            }
        }
    }

    /**
     * Runs on every options change that YoModel reports. It is registered in onLoad, so it needs
     * the model and geoLocationServiceId set there.
     */
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Below API level 31 the ongoing notification is refreshed on every options change.
            if (Build.VERSION.SDK_INT < 31) {
                ongoingServiceController?.refresh()
            }
            // A null option falls back to the default service id. The provider is rebuilt only
            // when the id differs from the last one, so unrelated option changes keep the current
            // provider. For example, switching the option from the default id to another id builds
            // one new provider, and saving it again builds none.
            val serviceId = GeoLocationOptions.getServiceId() ?: GeoLocationServices.getDefaultServiceId()
            if (geoLocationServiceId != serviceId) {
                geoLocationServiceId = serviceId
                val locationManager = model.getLocationManager()
                val provider = hostFactory.createGeoLocationProvider(application, geoLocationServiceId)
                locationManager.geoLocationMonitor.setProvider(provider)
            }
        }
    }

    // Purges files a while after the options were saved
    private val onOptionsSaveFinish: () -> Unit = {
        var timer = purgeTimer
        if (timer == null) {
            // The 20000 ms timer and its single purge listener are created once. Every save stops
            // and restarts the same timer, so saves in quick succession restart its countdown
            // rather than adding timers or listeners.
            timer = Timer(20000L, 1)
            purgeTimer = timer
            timer.onTick.add(object : EventListener<Timer> {
                override fun onEvent(value: Timer) {
                    filesPurgeController.purge()
                }
            })
        }
        timer.stop()
        timer.start()
    }

    /**
     * checkNotNull throws IllegalStateException with this message until attachToApplication has
     * run.
     */
    fun getCurrent(): Host {
        return checkNotNull(ourInstance) { "ourInstance is null" }
    }

    /** The host (this object), as the Java callers reach it. */
    @JvmField
    val instance: Host = this

    /**
     * Same contract as getCurrent; Java callers reach it as a static method.
     */
    @JvmStatic
    fun getInstance(): Host = getCurrent()

    /** The model's data (its locations), as the wallpaper reads it. */
    fun getCloud(): HostModel = model

    /** The moment the widgets and the wallpaper are told of (a widget's chosen location and time). */
    fun getMomentController(): WidgetSelectionController = widgetSelectionController

    /** The model's location manager. */
    val locationManager: app.location.LocationManager
        get() = model.getLocationManager()

    /**
     * Does nothing in builds that are not monetized. Otherwise it creates the two named networks
     * and the primary network through the factory and installs the primary one. It then lets the
     * model decide whether to use the regional network; if it does, requireNotNull throws
     * IllegalArgumentException when that network was not created. Bootstrap and service
     * preparation run only after the networks are set. onLoad calls this as its last step.
     */
    private fun initAdvertising() {
        if (!BuildInfo.isMonetized()) {
            return
        }
        log("initAdvertising()")
        val ad = YoModel.ad
        ad.consentController
        ad.myTargetAdvertising = adNetworkFactory.create("myTarget")
        ad.yandexAdvertising = adNetworkFactory.create("yandex")
        val access = YoAdvertisingAccess
        access.primaryAdvertising = adNetworkFactory.createPrimary()
        YoAdvertisingAccess.setAdvertising(access.primaryAdvertising)
        ad.initToUseRussianNetwork()
        if (ad.toUseRussianNetwork) {
            requireNotNull(ad.myTargetAdvertising)
        }
        AdsBootstrap.run()
        AppContext.getServices().prepare()
    }

    /**
     * Called from initHost for beta and debug builds.
     */
    private fun enableDebugLogging() {
        WeatherManager.debugLogging = true
        OngoingNotificationService.isDebug = true
    }

    /**
     * Called from initHost only when Environment.isDebug is true. The emulated screen size is
     * applied only when emulation was already switched on elsewhere.
     */
    private fun applyDebugSettings() {
        Environment.debugOverlay = false
        DebugFlags.logTasks = false
        DebugFlags.logEvents = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        if (Environment.emulateScreen) {
            Environment.emulatedScreenWidth = 1920
            Environment.emulatedScreenHeight = 1080
            Environment.emulatedScreenDensity = 2
        }
        DebugFlags.strictChecks = true
    }

    /**
     * Always installs the file repository first and replaces it with the SAF repository only while
     * landscape storage is initialized. A rerun after storage is lost therefore leaves the file
     * repository in place rather than a stale SAF one. It runs once when the options task finishes
     * and again on every major landscape storage change.
     */
    private fun initLandscapeRepository() {
        val yoModel = YoModel
        yoModel.landscapeManager.diskRepo = LandscapeFileRepository()
        val repoName: String
        if (YoStorage.landscapeStorage.isInitialized()) {
            yoModel.landscapeManager.diskRepo = LandscapeSafRepository()
            repoName = "SAF"
        } else {
            repoName = "FILES"
        }
        log("AuthorLandscape", "landscape disk repo set to $repoName")
    }

    /**
     * Runs once from attachToApplication, only when the float self-check passed.
     */
    private fun initHost() {
        orientation = 1
        val resources = application.resources
        // A missing Resources or Configuration is reported rather than thrown, and orientation
        // then keeps the portrait default while uiMode stays 0.
        if (resources != null) {
            val configuration = resources.configuration
            if (configuration != null) {
                orientation = configuration.orientation
                uiMode = resources.configuration.uiMode
            } else {
                AppLogger.reportException(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            AppLogger.reportException(IllegalStateException("myApplication.getResources() is null"))
        }
        // These read Version.RELEASE and BuildInfo.store, which configureBuildFlavor has already
        // set in attachToApplication. isBetaOrDebug is true for any non-release build and for the
        // beta store.
        Environment.isDebug = !Version.RELEASE
        Environment.isBetaOrDebug = BuildInfo.store == Store.BETA || !Version.RELEASE
        MainFragment.hostConfigured = true
        // attachToApplication forces Environment.isTestRun to false before this point, so on that
        // path views are marked live.
        ViewConfig.isLive = !Environment.isTestRun
        YoFragment.isLive = !Environment.isTestRun
        AppWindow.isTestRun = Environment.isTestRun
        yo.wallpaper.WallpaperConfig.hostConfigured = true
        AlarmConfig.hostConfigured = true
        LibraryConfig.hostConfigured = true
        if (Environment.isDebug) {
            applyDebugSettings()
        }
        if (Environment.isBetaOrDebug) {
            MpLogger.logToString = true
        }
        // Each activity bound through HostEnvironment gets its own host object from hostFactory.
        HostEnvironment.setActivityBinder(object : ActivityBinder() {
            override fun bind(activity: Activity): ActivityHost {
                return hostFactory.createActivityHost(activity)
            }
        })
        HostEnvironment.setLandscapeLookup(object : ItemLookup() {
            override fun find(landscapeId: String): Item {
                return LandscapeCache.find(landscapeId)
            }
        })
        // Fixed authority string handed to HostEnvironment.
        HostEnvironment.setFileProviderAuthority("yo.app.fileprovider")
        if (Environment.isBetaOrDebug) {
            log("Host", "init: using scoped storage " + StorageHost.isScopedStorage())
        }
        // The landscape storage access must be set on YoStorage before registerStorage reads
        // YoStorage.landscapeStorage.
        YoStorage.setLandscapeStorageAccess(LandscapeStorage())
        StorageHost.fileSystem = AndroidFileSystem(application)
        StorageHost.documentAccess = DocumentAccess(application)
        StorageHost.registerStorage(YoStorage.landscapeStorage)
        WeatherConfig.hostConfigured = true
        GeoLocationServices.hostConfigured = true
        DebugOptions.setDebug(Environment.isDebug || Environment.isTestRun)
        if (Environment.isBetaOrDebug) {
            enableDebugLogging()
        }
        OngoingNotificationService.isDebug = true
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        // The locale resources come from two raw files: one for the default English locale and one
        // for the current locale.
        localeController = YoLocaleController(object : YoLocaleController.ResourceProvider() {
            override val defaultLocaleResId: Int get() {
                return R.raw.locale_en
            }

            override val localeResId: Int get() {
                return R.raw.locale
            }
        })
        // The same options storage is given to BuildInfo. The options task runs after the options
        // load; its finish selects the landscape repository once, and later major storage changes
        // select it again.
        val optionsStorage: OptionsStorage = AndroidOptionsStorage()
        BuildInfo.setOptionsStorage(optionsStorage)
        val optionsTask = HostOptionsTask()
        optionsTask.onFinishSignal.once { initLandscapeRepository() }
        optionsStorage.postLoadTask = optionsTask
        LandscapeStorageNotifier.onMajorChange.add { initLandscapeRepository() }
        // Memory figures are in MiB (bytes / 1048576): the heap limit from maxMemory and the heap
        // currently allocated from totalMemory. For example, 268435456 bytes prints as 256MB.
        val message = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL +
            ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L +
            "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB, flavor: unlimitedBeta"
        // Not logged in test runs.
        if (!Environment.isTestRun) {
            log(message + ", arch: " + System.getProperty("os.arch"))
        }
        // Platform services and the remote config source both come from hostFactory; the source is
        // wrapped in a new YoRemoteConfig on the model.
        HostEnvironment.setPlatformServices(hostFactory.createPlatformServices())
        val remoteConfigSource = hostFactory.createRemoteConfigSource()
        YoModel.remoteConfig = YoRemoteConfig(remoteConfigSource)
        // The watcher is kept in activityLifecycle and registered with the application, so it sees
        // every activity's lifecycle callbacks.
        val lifecycleWatcher = ActivityLifecycleWatcher()
        activityLifecycle = lifecycleWatcher
        application.registerActivityLifecycleCallbacks(lifecycleWatcher)
        // Only builds with an ongoing notification get a StatusNotifier and a service controller.
        // Otherwise both stay null, which is why they are reached through safe calls.
        if (BuildInfo.hasOngoingNotification()) {
            statusNotifier = StatusNotifier()
            val serviceController = OngoingServiceController()
            HostEnvironment.setOngoingServiceController(serviceController)
            ongoingServiceController = serviceController
        }
        // The monitor is started before it is stored in the field.
        val backgroundMonitor = ApplicationBackgroundMonitor()
        backgroundMonitor.start()
        applicationBackgroundMonitor = backgroundMonitor
        val applicationContext = application.applicationContext
        // Seeded even when the receiver is not registered, so isScreenOn holds at least the state
        // at startup.
        isScreenOn = Assertions.isScreenOn(applicationContext)
        if (AppInfo.trackScreenState) {
            val filter = IntentFilter()
            filter.addAction("android.intent.action.SCREEN_ON")
            filter.addAction("android.intent.action.SCREEN_OFF")
            // Screen on and off are system broadcasts; the receiver is registered on the
            // application with RECEIVER_EXPORTED.
            ContextCompat.registerReceiver(application, screenReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }
        AlarmService.isDebug = Environment.isDebug
        AlarmStateManager.isDebug = Environment.isDebug
        // Alarm events reach analytics through trackAlarmEvent.
        AlarmStateManager.eventTracker = { category, action, label -> trackAlarmEvent(category, action, label) }
        AlarmActivityRouter.setMainActivityClass(MainActivity::class.java)
        z8.ClockProviderConfig.setAuthority("yo.app.deskclock.provider")
        if (traceInit) {
            Debug.stopMethodTracing()
        }
        // The failed resource's name is stored in AppContext.resourceLoadError. onLoad and
        // onStartupFinished read it to skip work.
        val missingResource = findMissingResource()
        if (missingResource != null) {
            AppContext.resourceLoadError = missingResource
            log("Host", "init: failedToLoadResources!")
        }
        // Installs a Picasso singleton that downloads through an OkHttp client from HttpTasks. The
        // two caught errors are reported, and startup then continues without this instance.
        val builder = Picasso.Builder(application)
        builder.downloader(OkHttp3Downloader(HttpTasks.prepare()))
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (e: ExceptionInInitializerError) {
            AppLogger.reportException(e)
        } catch (e: NullPointerException) {
            AppLogger.reportException(e)
        }
        log("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMs))
    }

    /**
     * Sends the alarm category as the event name, with the action and the label as the "action"
     * and "label" entries.
     */
    private fun trackAlarmEvent(category: String, action: String, label: String) {
        val map = HashMap<String, String>()
        map["action"] = action
        map["label"] = label
        AnalyticsTracker.track(category, map)
    }

    /**
     * Runs in attachToApplication before initHost, which reads Version.RELEASE and BuildInfo.store
     * from here.
     */
    private fun configureBuildFlavor() {
        BuildInfo.setEdition(Edition.UNLIMITED)
        Version.RELEASE = true
        BuildInfo.store = Store.PLAY_STORE
        BuildInfo.store = Store.BETA
        val yoModel = YoModel
        yoModel.landscapeManager.randomController = AndroidRandomLandscapeController(yoModel.landscapeManager)
        if (BuildInfo.isMonetized()) {
            // For stores other than APPBAZAR, the bare cast throws ClassCastException unless the
            // billing service is an IAndroidBillingService.
            yoModel.billingService = BillingServiceFactory().create()
            if (BuildInfo.store != Store.APPBAZAR) {
                yoModel.billingService as IAndroidBillingService
            }
        }
    }

    /**
     * The finish callback of the load task, run once that task finishes. If the task failed and no
     * resource error is recorded, it throws with the task's error text. If a resource error is
     * recorded, it returns quietly, and all startup below is skipped.
     */
    private fun onLoad(task: Task?) {
        val loadTask = task as HostLoadTask
        if (loadTask.error != null) {
            if (AppContext.resourceLoadError == null) {
                throw IllegalStateException(loadTask.error.toString())
            }
            return
        }
        log("Host.onLoad(), launchCount=" + GeneralOptions.getLaunchCount() + ", this=" + this)
        Threads.checkMainThread()
        if (traceLoad) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        System.currentTimeMillis()
        // Restores the user's time offset before anything reads the clock.
        Clock.setTimeOffset(TimeOptions.getTimeOffset())
        // -1 stands for an unknown version code. For example, stored 100 and current 101 stores
        // 101 and resets the remote config download timestamp. Stored -1 (a first launch) stores
        // the code without a reset, and a current -1 changes nothing.
        val versionCode = AppInfo.getVersionCode()
        val storedVersionCode = GeneralOptions.getVersionCode()
        if (versionCode != -1L && versionCode != storedVersionCode.toLong()) {
            GeneralOptions.setVersionCode(versionCode.toInt())
            if (storedVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }
        if (Environment.isDebug) {
            z9.DebugTools.install(application)
        }
        // Only debug builds request the messaging token, and one store is excluded.
        if (Environment.isDebug && BuildInfo.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask -> onFirebaseTokenComplete(tokenTask) }
        }
        // A failure here is reported, and the load continues.
        try {
            AnalyticsTracker.setUserProperty(
                "subscription_powered",
                Format.booleanToString(YoModel.licenseManager.isSubscriptionPowered())
            )
        } catch (e: Exception) {
            AppLogger.reportException(e)
        }
        val isNativeCrashDevice = false
        log("isNativeCrashDevice=$isNativeCrashDevice")
        RenderConfig.hostConfigured = true
        // Sets the cover images of two landscapes by id.
        LandscapeInfoCollection.get("com.yowindow.station").manifest.coverId = "station_promo_512"
        LandscapeInfoCollection.get("com.yowindow.ocean").manifest.coverId = "ocean_promo_512"
        val loadController = OnLoadController()
        loadController.start()
        onLoadController = loadController
        val locationManager = model.getLocationManager()
        filesPurgeController = FilesPurgeController()
        val yoModel = YoModel
        // The options listener and the save watcher hook are added before the save watcher starts,
        // so the first save already schedules a purge.
        yoModel.options.optionsChanged.add(optionsListener)
        yoModel.saveWatcher.onOptionsSaveFinish.add(onOptionsSaveFinish)
        yoModel.saveWatcher.start()
        // The initial provider is chosen the same way optionsListener chooses it, and
        // geoLocationServiceId records it for that listener's comparison.
        geoLocationServiceId = GeoLocationOptions.getServiceId() ?: GeoLocationServices.getDefaultServiceId()
        val provider = hostFactory.createGeoLocationProvider(application, geoLocationServiceId)
        locationManager.geoLocationMonitor.setProvider(provider)
        // Short-circuits left to right: the settings and the system permission are checked only
        // where the notification is supported.
        val isTemperatureNotificationDisplayed = TemperatureNotification.isSupported() &&
            TemperatureNotification.settings.isEnabled() &&
            NotificationManagerCompat.from(AppContext.getInstance().getContext()).areNotificationsEnabled()
        val map = HashMap<String, String>()
        map["displayed"] = Format.booleanToString(isTemperatureNotificationDisplayed)
        AnalyticsTracker.track("temperature_notification", map)
        locationManager.selectLocation("#home", true)
        // Created here but started only in onStartupFinished.
        weatherDownloadWorksController = WeatherDownloadWorksController()
        YoModel.start()
        // The license manager gets the billing model only in monetized builds, after YoModel has
        // started.
        if (BuildInfo.isMonetized()) {
            yoModel.licenseManager.billingModel = YoModel.billingModel
        }
        model.start()
        if (Environment.isTestRun) {
            runTestSetup()
        }
        // Created after both models have started, before the controller is initialized.
        widgetSelectionController = WidgetSelectionController()
        controller.init()
        val readyController = PostLoadController()
        readyController.start()
        postLoadController = readyController
        // Started only when workers are off, but stored in either case.
        val notifications = NotificationController(application)
        if (!Features.useWorkers) {
            notifications.start()
        }
        notificationController = notifications
        alarmController = AlarmController()
        val rainController = RainNotificationController(application)
        // With workers enabled, the home's weather is also updated hourly as background work. The
        // controller schedules the morning rain checks, which run as background work ("rain_check").
        if (Features.useWorkers) {
            WeatherUpdateWorker.schedule(application)
        }
        rainController.start()
        rainNotificationController = rainController
        val leapController = TemperatureLeapNotificationController(application)
        // With workers on, the unique "temperature_change_check" work is cancelled and the
        // controller is not started. Without workers, the controller runs instead. It is stored
        // either way.
        if (Features.useWorkers) {
            WorkManager.getInstance(application).cancelUniqueWork("temperature_change_check")
        } else {
            leapController.start()
        }
        temperatureLeapNotificationController = leapController
        LandscapeNotificationController(application).start()
        // Posted, so it runs on a later main loop pass after onLoad has returned.
        MainLoop.getInstance().post { onStartupFinished() }
        if (traceLoad) {
            Debug.stopMethodTracing()
        }
        initAdvertising()
    }

    /**
     * A recorded resource error leaves both the ongoing service and the weather download work
     * unstarted.
     */
    private fun onStartupFinished() {
        if (AppContext.resourceLoadError != null) {
            return
        }
        ongoingServiceController?.start()
        weatherDownloadWorksController.start()
    }

    /**
     * Only the outcome is logged: a failure is reported as severe unless Firebase errors are
     * suppressed, and a success logs the token.
     */
    private fun onFirebaseTokenComplete(task: GmsTask<String>) {
        if (!task.isSuccessful) {
            if (!Assertions.suppressFirebaseErrors()) {
                severe("Firebase.getInstanceId failed")
            }
            return
        }
        log("Firebase token: " + task.result)
    }

    // Returns the name of the first resource that failed to load, or null when all are present
    private fun findMissingResource(): String? {
        // resourceName names the check in progress, so an exception returns that check's name. For
        // example, an exception while loading the weather icon returns "weatherIcon". The last
        // check is outside the try: getIdentifier returns 0 when the raw atlas is absent, which
        // gives "uiAtlas".
        var resourceName = "settings"
        try {
            if (ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings"
            }
            resourceName = "ic_yowindow"
            if (ContextCompat.getDrawable(application, NotificationIcons.appIcon) == null) {
                return "ic_yowindow"
            }
            resourceName = "weatherIcon"
            if (ContextCompat.getDrawable(application, NotificationIcons.weatherIcon) == null) {
                return "weatherIcon"
            }
            resourceName = "temperatureIcon"
            if (ContextCompat.getDrawable(application, R.drawable.t0) == null) {
                return "temperatureIcon"
            }
        } catch (e: Exception) {
            return resourceName
        }
        return if (getContext().resources.getIdentifier("xhdpi_ui_bin", "raw", getContext().packageName) == 0) "uiAtlas" else null
    }

    // Returns an error when the device's float NaN handling is broken
    private fun createNanTestError(): Exception? {
        // Float.isNaN(Float.NaN) is true on a correct runtime. A non-null result becomes
        // startupError and stops initHost.
        if (!java.lang.Float.isNaN(Float.NaN)) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    /**
     * Called from onLoad only when Environment.isTestRun is true.
     */
    private fun runTestSetup() {
        initTestModel()
    }

    private fun initTestModel() {
        val yoModel = YoModel
    }

    fun getAdHelper(): AdHelper.Controller? {
        return null
    }

    /**
     * Must be called before the load finishes: onLoad, optionsListener, getModel and
     * locationManager all read the lateinit model.
     */
    fun initModel(model: HostModel) {
        log("Host.init(), model=$model")
        this.model = model
        log("Host.init(), myModel=" + this.model + ", this=" + this)
    }

    /**
     * Entry point that must run before any other member is used. The order below matters: the
     * instance and application are stored first, and analytics and crash reporting come before
     * AppContext. The flavor is set before initHost reads Version.RELEASE.
     */
    fun attachToApplication(application: YoWindowApplication) {
        isInitialized = true
        ourInstance = this
        this.application = application
        // Forced to false here, so every step after this sees a normal run.
        Environment.isTestRun = false
        analytics = hostFactory.createAnalytics()
        AnalyticsTracker.setAnalytics(analytics)
        crashlytics = hostFactory.createCrashlytics()
        AppLogger.setCrashlytics(crashlytics)
        AppContext.init("yo.app", application)
        configureBuildFlavor()
        startTimeMs = System.currentTimeMillis()
        if (traceInit) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        // Cancels that download worker on every start.
        RuConfigDownloadWorker.cancel()
        // A failed check leaves initHost unrun. isInitialized is already true, and callers learn
        // of the failure only through initError.
        startupError = createNanTestError()
        if (startupError == null) {
            initHost()
        }
    }

    /**
     * False while no load has begun and while the task is running.
     */
    fun isLoadFinished(): Boolean {
        return loadTask?.isFinished() == true
    }

    /**
     * The main screen asked for the location permission on behalf of the ongoing notification.
     */
    @JvmField
    var ongoingLocationPermissionRequested = false

    /**
     * The service is created on the first alarmService call and reused afterwards.
     */
    private val alarmServiceInstance by lazy { AlarmService() }

    /**
     * The alarm clock's service: it tells the main screen when an alarm starts ringing.
     */
    fun alarmService(): AlarmService = alarmServiceInstance

    /**
     * Runs callback once the host has loaded (at once when it has).
     */
    fun runWhenReady(callback: GlCallback) {
        // Like load, this also starts the load when none has begun.
        load(callback)
    }

    fun createInAppReviewController(): InAppReviewController = InAppReviewController()

    /**
     * Same as initModel.
     */
    fun initWithModel(model: HostModel) = initModel(model)

    fun getAnalytics(): Analytics = analytics

    fun getModel(): HostModel = model

    /**
     * The location side of the host's model.
     */
    fun locationModel(): HostModel = model

    fun initError(): Exception? = startupError

    /**
     * True while more activities have begun than ended.
     */
    fun hasActivity(): Boolean {
        return activeCount != 0
    }

    fun isBusy(): Boolean {
        return busy
    }

    /**
     * The locale controller is told first. Orientation listeners hear only actual changes, with
     * isPortrait true when the new orientation is 1 (ORIENTATION_PORTRAIT).
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        log("Host", "onConfigurationChanged")
        localeController.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation
            for (listener in orientationListeners) {
                listener.onOrientationChange(newConfig.orientation == 1)
            }
        }
        // 0x30 is Android's UI_MODE_NIGHT_MASK and 32 (0x20) is UI_MODE_NIGHT_YES. For example, a
        // stored uiMode of 0x21 is night; a new 0x11 is not, so uiMode is updated, the controller
        // is refreshed and onNightModeChange fires. The log prints the new state as !isNightMode.
        val isNightMode = (uiMode and 0x30) == 32
        if (isNightMode != ConfigurationUtil.isNightMode(newConfig)) {
            log("Host", "nightModeChanged: " + !isNightMode)
            uiMode = newConfig.uiMode
            controller.refresh()
            onNightModeChange.dispatch()
        }
    }

    fun removeOrientationListener(listener: OrientationListener) {
        orientationListeners.remove(listener)
    }

    /**
     * Must run on the main thread. The first call creates the one task, with onLoad as its finish
     * callback, and starts it. A finished task runs onReady at once. Otherwise onReady, which may
     * be null, is queued to run once on finish. Every call returns the same task.
     */
    fun load(onReady: GlCallback?): HostLoadTask {
        Threads.checkMainThread()
        var task = loadTask
        if (task == null) {
            task = HostLoadTask()
            loadTask = task
            task.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    onLoad(event.task)
                }
            }
            task.start()
        }
        if (task.isFinished()) {
            onReady?.run()
            return task
        }
        if (onReady != null) {
            task.onFinishSignal.once { onReady.run() }
        }
        // A task that exists but is neither finished nor running is started again.
        if (!task.isRunning) {
            task.start()
        }
        return task
    }

    fun addOrientationListener(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    /**
     * Must be paired with beginActivity; an unmatched call drives the count below zero. Passing
     * true records the current clock time first.
     */
    fun endActivity(flag: Boolean) {
        if (flag) {
            lastTimestamp = Clock.now()
        }
        activeCount--
        if (activeCount == 0) {
            activeSignal.dispatch()
        }
    }

    /**
     * Only the step from zero to one activity dispatches activeSignal.
     */
    fun beginActivity() {
        activeCount++
        if (activeCount == 1) {
            activeSignal.dispatch()
        }
    }

    /**
     * Clearing an already clear flag does nothing, and no signal is sent either way.
     */
    fun clearBusy() {
        if (!busy) {
            return
        }
        busy = false
    }

    fun markBusy() {
        if (busy) {
            return
        }
        busy = true
    }

    /**
     * Returns the application stored by attachToApplication; calling it earlier throws, since the
     * field is lateinit.
     */
    fun getContext(): Context {
        return application
    }

    /*
     * The workers' and the load task's names.
     */
    @get:JvmName("contextValue")
    val context: Context
        get() = getContext()

    val ongoingService: OngoingServiceController?
        get() = ongoingServiceController

    /**
     * Same as load.
     */
    fun loadModel(onReady: GlCallback?): HostLoadTask = load(onReady)

    /**
     * Registered through addOrientationListener and called only when the orientation actually
     * changes.
     */
    interface OrientationListener {
        fun onOrientationChange(isPortrait: Boolean)
    }
}
