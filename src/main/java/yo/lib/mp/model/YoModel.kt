/*
 * Holds the single shared model object: accessors into LocationIdResolver for settings, options
 * and the location manager, plus the landscape, license, billing, radar and advertising
 * components. Object initialization registers the option groups under Options2.rootOptions.
 * buildAsyncAccess wraps the pending LoadTask, whose doInit queues the locale, options, locations,
 * landscapes and remote config; when it finishes it notifies the resolver, networking and
 * landscape manager and then clears YoModel.loadTask. start launches the resolver, billing,
 * license, remote config and landscape manager, and reacts to home location changes.
 */
package yo.lib.mp.model

import app.location.LocationId
import app.location.LocationManager
import app.core.LocationIdResolver
import app.locale.ErrorMessages
import app.weather.WeatherState
import rs.core.log
import rs.core.task.AsyncTaskAccess
import rs.core.task.CompositeTask
import rs.core.task.LambdaTask
import rs.core.task.TaskEvent
import platform.AppSettings as Settings
import payment.BillingService
import yo.core.options.Options2
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.options.BillingOptions
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.LicenseOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.radar.YoRadar
import app.location.landscapeId

object YoModel {
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L

    @JvmStatic
    val settings: Settings
        get() = LocationIdResolver.instance.settings

    val options: Options2
        get() = LocationIdResolver.options

    val locationManager: LocationManager
        get() = LocationIdResolver.locationManager

    @JvmField
    var debugSeasonId: String? = null

    /**
     * May stay unassigned. start checks isInitialized before using it, but direct readers such as
     * YoAdvertising throw if it was never set.
     */
    lateinit var remoteConfig: YoRemoteConfig

    var haveRemoteConfig: Boolean = false

    /**
     * Non-null until the task completes, when doAfterFinish clears it. buildAsyncAccess called
     * after that passes null to addOrNot.
     */
    var loadTask: LoadTask? = LoadTask()

    val saveWatcher = YoModelSaveWatcher()

    val appdataRepo: AppdataRepository = AppdataRepository()

    /**
     * The JvmName rename keeps the generated getter from clashing with the explicit
     * getLandscapeManager below, since both would otherwise compile to getLandscapeManager().
     */
    @get:JvmName("landscapeManagerValue")
    val landscapeManager = LandscapeManager()

    fun getLandscapeManager(): LandscapeManager = landscapeManager

    val showcaseRepo = LandscapeShowcaseRepository()

    val licenseManager = LicenseManager()

    @JvmField
    val billingModel: BillingModel = BillingModel()

    /**
     * The getter always returns null. Assigning a service creates billingController once. A null
     * value or a second assignment fails checkNotNull/check with IllegalStateException.
     */
    var billingService: BillingService?
        get() = null
        set(value) {
            val service = checkNotNull(value)
            check(billingController == null)
            billingController = BillingController(service)
        }

    @JvmField
    var debugWeather: WeatherState = WeatherState()

    val radar: YoRadar = YoRadar()

    @JvmField
    val ad = YoAdvertising()

    var billingController: BillingController? = null

    /**
     * Runs once, on the first access to YoModel, so every option group is attached to the root
     * before the options load task is queued in LoadTask.doInit.
     */
    init {
        val rootOptions = Options2.rootOptions
        rootOptions.addChild(UserWeatherOptions)
        rootOptions.addChild(LicenseOptions)
        rootOptions.addChild(UiOptions)
        rootOptions.addChild(SoundOptions)
        rootOptions.addChild(GameOptions)
        rootOptions.addChild(EggHuntOptions)
        rootOptions.addChild(BillingOptions)
        rootOptions.addChild(DebugOptions)
    }

    @JvmStatic
    fun buildAsyncAccess(): AsyncTaskAccess {
        val task = CompositeTask()
        task.addOrNot(loadTask)
        return AsyncTaskAccess(task)
    }

    @JvmStatic
    fun start() {
        LocationIdResolver.start()
        // Billing starts only if billingService was assigned before this call.
        billingController?.start()
        licenseManager.start()

        if (::remoteConfig.isInitialized) {
            remoteConfig.start()
        }

        // Each fixed home id is resolved to a location. If that location's landscape differs from
        // the default, its landscape is selected under the "#global" key.
        locationManager.fixedHomeSignal.add { e: String ->
            val manager = locationManager
            val resolvedId = manager.resolveLocationId(e)
            val locationInfo = LocationId.getLocationInfo(resolvedId)
            if (locationInfo.landscapeId != landscapeManager.defaultLandscapeId) {
                landscapeManager.selectLandscape(locationInfo.id, "#global")
            }
        }

        landscapeManager.start()
    }

    fun requireBillingController(): BillingController {
        return billingController ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Each is* flag switches one load step on or off, and they must be set before doInit runs.
     */
    class LoadTask : CompositeTask() {
        var isLocale: Boolean = true
        var isOptions: Boolean = true
        var isLocations: Boolean = true
        var isLandscapes: Boolean = true
        var isRemoteConfig: Boolean = true

        /**
         * Clearing the shared reference marks loading as done for later buildAsyncAccess calls.
         */
        override fun doAfterFinish() {
            YoModel.loadTask = null
        }

        /**
         * Order matters here: the resolver learns the model is loaded before networking is
         * initialized and the landscape manager is notified.
         */
        override fun doFinish(e: TaskEvent) {
            LocationIdResolver.onModelLoaded()
            YoModelHelper.initNetworking()
            YoModel.landscapeManager.afterYoModelLoaded()
        }

        override fun doInit() {
            log("LoadTask.doInit()")
            // The load task is marked non-cancellable.
            setCancellable(false)
            // The billing model is handed to the license manager only when the resolver reports
            // billing as enabled.
            if (LocationIdResolver.isBillingEnabled) {
                YoModel.licenseManager.billingModel = YoModel.billingModel
            }

            add(LambdaTask {
                val settings = YoModel.settings
                log("launchCount=" + settings.getInt("launchCount"))
            }, false, "successive")

            if (isLocations) addOrNot(YoModel.locationManager.pendingUpdates, true)

            if (isLandscapes) addOrNot(YoModel.landscapeManager.loadTask)
            if (isLocale) addOrNot(ErrorMessages.loadTask, true)

            if (isOptions) addOrNot(YoModel.options.loadTask)
            // The remote config step loads with the defaults located by YoModelHelper.
            if (isRemoteConfig) add(
                RemoteConfigLoadTask(
                    YoModelHelper.remoteConfigDefaultsXmlLocator
                ), true
            )

            add(LambdaTask { }, false, "successive")
        }
    }
}
