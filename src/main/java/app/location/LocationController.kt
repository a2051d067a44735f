/*
 * Keeps one client's selected location in sync across two threads. On the main thread it resolves
 * the selected id through the LocationManager, listens to the resolved LocationInfo and to manager
 * changes, and keeps the selected id, main info and home flag. It then posts a snapshot (the sent
 * fields) to its own ThreadController, where readers use it. Changes collect in one pending
 * RefreshFlags that flushPendingDelta fires once through onChange and then clears. Listeners are
 * attached by selectLocation, and dispose removes the weather listener at once and detaches the
 * others on the main thread.
 */
package app.location

import app.core.AppContext
import app.core.GlCallback
import app.defaults.LocationDefaults
import app.forecast.LocationNotifier
import app.forecast.WeatherDelta
import k5.SunMoonStateComputer
import settings.Settings
import settings.Settings as GeoHomeSettings
import time.TimeUtil
import rs.core.event.DataEvent
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.log
import rs.core.thread.ThreadController
import yo.core.options.Options

/**
 * clientItem is also exposed as clientKey and requestTag, and locationNotifier is built from this
 * controller.
 */
class LocationController(
    private val locationManager: LocationManager,
    @JvmField val clientItem: String
) {
    /**
     * Fired only by flushPendingDelta, with a change-type DeltaEvent that carries the pending
     * RefreshFlags.
     */
    @JvmField
    val onChange = ObservableValue<DeltaEvent>()
    /**
     * Written on the main thread; getSelectedId reads it without a thread check.
     */
    private var mySelectedId: String? = null
    private var myMainInfo: LocationInfo? = null
    private var myHome = false
    /**
     * Written only inside blocks posted to the controller thread; select compares it with the raw
     * requested id to skip repeats.
     */
    private var myPendingLocationId: String? = null
    private var mySentHome = false
    private var mySentResolvedId: String? = null
    private var mySentInfo: LocationInfo? = null
    /**
     * Set from the home flag; when true, getSentResolvedName prefers the geo provider's id.
     */
    private var myNeedsRecompute = false
    /**
     * True when the manager has no fixed home id.
     */
    private var mySentLoaded = false
    private var mySentMoving = false
    private var mySentValue = 0f
    private var myIsDisposed = false
    private var mySentResolvedName: String? = null
    /**
     * Makes the manager listener register only once, and tells detachListeners whether there is
     * one to remove.
     */
    private var mySubscribed = false
    /**
     * Created lazily by getPendingDelta and nulled by flushPendingDelta, so flags set between
     * flushes go out in one event.
     */
    private var myPendingDelta: RefreshFlags? = null
    private val myThreadController: ThreadController =
        AppContext.threadController
    @JvmField
    val clientKey = clientItem
    @JvmField
    val locationNotifier = LocationNotifier(this)
    /**
     * Runs on the main thread when the main info reports a change, and forwards the new data to
     * the controller thread.
     */
    private val myLocationListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(value: Event) {
                AppContext.mainThreadController().checkThread()
                val delta = (value as DataEvent).data as LocationQuery
                if (isDisposed()) return
                var infoCopy = getMainInfo() ?: error(
                    "myMainInfo is null"
                )
                // The value is read before any copy, so the posted block uses the main-thread
                // reading.
                val infoValue = infoCopy.getValue()
                // A copy is made only when the controller is another thread, so the posted block
                // does not hold the main thread's instance.
                if (!myThreadController.isMainThread()) {
                    infoCopy = infoCopy.copyInfo()
                }
                infoCopy.setThreadController(myThreadController)
                val sentInfo = infoCopy
                myThreadController.post {
                    if (isDisposed()) return@post
                    // The existing sent info is updated in place; if there is none yet, only the
                    // value and refresh are applied.
                    if (getSentInfo() != sentInfo) {
                        getSentInfo()?.copyFrom(sentInfo)
                    }
                    // While the home follows the device, the sent value stays at the default set
                    // on selection.
                    if (!isSentMoving()) setSentValue(infoValue)
                    requestRefresh()
                }
                // Called on the main thread right after posting; it does not wait for the posted
                // block.
                locationNotifier.onLocationInfoChanged(delta)
            }
        }
    private val myLocationManagerListener: EventListener<DeltaEvent> =
        object : EventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                AppContext.mainThreadController().checkThread()
                if (isDisposed()) return
                val vendorEventDelta = value.delta as LocationManagerDelta
                val selectedId = getSelectedId()
                log("Location.onLocationManagerChange(), eventDelta...\n${vendorEventDelta}, id=$selectedId")
                // Only home or whole-list changes can change what the selected id resolves to;
                // other deltas are ignored.
                if (!vendorEventDelta.isHomeChanged() && !vendorEventDelta.isAllChanged()) return
                // The selected id is resolved again, because the id that "#home" maps to may have
                // changed.
                val resolvedId = locationManager.resolveId(getSelectedId()) ?: error(
                    "Required value was null."
                )
                val infoCopy: LocationInfo? = LocationId.get(resolvedId)
                check(infoCopy != null) { "LocationInfo not found, id=" + resolvedId }
                // The listener moves from the old info to the new one, so at most one main info is
                // listened to.
                if (getMainInfo() != infoCopy) {
                    getMainInfo()?.eventDispatcher?.remove(myLocationListener)
                    infoCopy.eventDispatcher.add(myLocationListener)
                    myMainInfo = infoCopy
                }
                // Unlike selectLocation, this home test does not consult Settings.
                val home = "#home" == getSelectedId() && locationManager.isGeoLocationEnabled()
                myHome = home
                val sentResolvedName = locationManager.getGeoProvider().currentId()
                val mayUseGeoLocation = locationManager.getFixedHomeId() == null
                val sentMoving = isHomeInfoUsable(getSelectedId() ?: error(
                    "Required value was null."
                ))
                // A moving home sends the default value instead of the info's own value.
                val sentValue = if (sentMoving) LocationDefaults.defaultValue() else infoCopy.getValue()
                val sentHome = infoCopy.getId() == "#home" || infoCopy.getId() == locationManager.homeId()
                var sentInfo: LocationInfo = infoCopy
                if (!myThreadController.isMainThread()) {
                    sentInfo = infoCopy.copyInfo()
                }
                sentInfo.setThreadController(myThreadController)
                val sealedInfo = sentInfo
                myThreadController.post {
                    if (isDisposed()) return@post
                    setSentMoving(sentMoving)
                    setSentValue(sentValue)
                    setSentHome(sentHome)
                    mySentResolvedId = resolvedId
                    // The sent info is replaced by a fresh copy rather than shared with
                    // sealedInfo.
                    val info = LocationInfo(LocationData())
                    info.copyFrom(sealedInfo)
                    mySentInfo = info
                    myNeedsRecompute = home
                    mySentResolvedName = sentResolvedName
                    mySentLoaded = mayUseGeoLocation
                    // Both manager flags are carried in one flushed event.
                    getPendingDelta().refreshHome = vendorEventDelta.isHomeChanged()
                    getPendingDelta().refreshAll = vendorEventDelta.isAllChanged()
                    flushPendingDelta()
                }
                locationNotifier.notifyLocationChanged()
            }
        }
    /**
     * Built on first use by isSunBelowHorizon and reused, so every call has to set its time first.
     */
    val sunMoonStateComputer: SunMoonStateComputer by lazy { createSunMoonStateComputer() }
    /**
     * Registered on the notifier's signal by selectLocation and removed by reset and dispose; it
     * runs on the controller thread.
     */
    private val myWeatherListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            getThreadController().checkThread()
            var weatherDelta = (value as DeltaEvent).delta as WeatherDelta
            // A weather change that is still pending is reported as a plain change
            if (getPendingDelta().refreshWeather != null) {
                weatherDelta = WeatherDelta().also { it.changed = true }
            }
            getPendingDelta().refreshWeather = weatherDelta
            flushPendingDelta()
        }
    }

    fun getThreadController(): ThreadController = myThreadController

    /**
     * The JvmName keeps this getter from clashing with getThreadController() on the JVM; the
     * properties below use the same pattern.
     */
    @get:JvmName("threadControllerValue")
    val threadController: ThreadController
        get() = myThreadController

    @get:JvmName("selectedIdValue")
    val selectedId: String?
        get() = getSelectedId()

    @get:JvmName("currentInfoIdValue")
    val currentInfoId: String?
        get() = getCurrentInfoId()

    @get:JvmName("mainInfoValue")
    val mainInfo: LocationInfo?
        get() = getMainInfo()

    /** The sent info. */
    val info: LocationInfo?
        get() = getSentInfo()

    @get:JvmName("sentInfoValue")
    val sentInfo: LocationInfo?
        get() = getSentInfo()

    /** The sent resolved id. */
    val locationId: String?
        get() = getSentResolvedId()

    @get:JvmName("pendingLocationIdValue")
    val pendingLocationId: String?
        get() = getPendingLocationId()

    @get:JvmName("sentResolvedIdValue")
    val sentResolvedId: String?
        get() = getSentResolvedId()

    /** The current info id. */
    val resolvedId: String?
        get() = getCurrentInfoId()

    /** The pending delta. */
    val changes: RefreshFlags
        get() = getPendingDelta()

    /** The weather of the location. */
    val weather: LocationNotifier
        get() = locationNotifier

    /** The client item the weather requests carry. */
    val requestTag: String
        get() = clientItem

    /**
     * Throws IllegalStateException until a selection has been posted, and again after reset.
     */
    fun requireInfo(): LocationInfo = requireSentInfo()

    /** Checks that the caller is on the controller's thread. */
    fun ensureInitialized() = myThreadController.checkThread()

    /**
     * Returns the selected id, while the id property returns the pending id.
     */
    fun id(): String? = getSelectedId()

    /** The pending location id. */
    val id: String?
        get() = getPendingLocationId()

    fun manager(): LocationManager = getLocationManager()

    /** The selection is the home that follows the device (isHome). */
    fun isGeoLocation(): Boolean = isHome()

    @get:JvmName("isGeoLocationValue")
    val isGeoLocation: Boolean
        get() = isHome()

    @get:JvmName("sentResolvedNameValue")
    val sentResolvedName: String?
        get() = getSentResolvedName()

    @get:JvmName("isSentLoadedValue")
    val isSentLoaded: Boolean
        get() = isSentLoaded()

    @get:JvmName("sentParentInfoValue")
    val sentParentInfo: LocationInfo?
        get() = getSentParentInfo()

    @get:JvmName("isSentMovingValue")
    val isSentMoving: Boolean
        get() = isSentMoving()

    @get:JvmName("sentValueValue")
    val sentValue: Float
        get() = getSentValue()

    /** The change events (onChange). */
    val dispatcher: ObservableValue<DeltaEvent>
        get() = onChange

    @get:JvmName("isHomeValue")
    val isHome: Boolean
        get() = isHome()

    /**
     * This getter and isSentMoving and isSentHome skip the thread check that the other sent
     * getters make.
     */
    fun getSentValue(): Float = mySentValue

    fun isSentMoving(): Boolean = mySentMoving

    fun isDisposed(): Boolean = myIsDisposed

    fun isNeedsRecompute(): Boolean {
        myThreadController.checkThread()
        return myNeedsRecompute
    }

    fun isSentHome(): Boolean = mySentHome

    fun isHome(): Boolean {
        AppContext.mainThreadController().checkThread()
        return myHome
    }

    /**
     * Returns false when there is no sent info or it has no sun-moon state; otherwise the sun is
     * below only for a negative altitude, so an altitude of exactly 0.0 gives false.
     */
    fun isSunBelowHorizon(time: Long): Boolean {
        myThreadController.checkThread()
        val info = getSentInfo()
        var below = false
        if (info != null) {
            val sunMoonState = info.sunMoonState()
            if (sunMoonState != null) {
                sunMoonStateComputer.setTime(time)
                if (sunMoonStateComputer.compute(sunMoonState).altitude < 0.0) {
                    below = true
                }
            }
        }
        return below
    }

    fun isSentLoaded(): Boolean {
        myThreadController.checkThread()
        return mySentLoaded
    }

    fun select(id: String, onFinish: GlCallback) = selectLocation(id, onFinish)

    /**
     * Main-thread work: normalize and store the id, resolve it, and swap the info listener. The
     * snapshot and flush are then posted to the controller thread, which runs onFinish.
     */
    fun selectLocation(id: String, onFinish: GlCallback) {
        AppContext.mainThreadController().checkThread()
        val selectedId = LocationIds.normalizeId(id)
        // A repeat of the current normalized id returns at once, and onFinish is not run.
        if (getSelectedId() == selectedId) return
        val previousId = getSelectedId()
        setSelectedId(selectedId)
        // The first selection subscribes to manager changes.
        if (!mySubscribed) {
            mySubscribed = true
            locationManager.onChange.addListener(myLocationManagerListener)
        }
        // Throws RuntimeException when the manager cannot resolve the id.
        val resolvedId = locationManager.resolveId(getSelectedId()) ?: throw RuntimeException("resolvedId is null")
        val mainLocationInfo = LocationId.get(resolvedId)
        // Home needs all four conditions: the "#home" id, manager geolocation, Settings enabled
        // and use of the geo home.
        val home = "#home" == getSelectedId() && locationManager.isGeoLocationEnabled() &&
            Settings.isEnabled() && GeoHomeSettings.isUseGeoHome()
        myHome = home
        val mayUseGeoLocation = locationManager.getFixedHomeId() == null
        val sentResolvedName = locationManager.getGeoProvider().currentId()
        // An incomplete info restores the previous selected id before throwing, so retrying the
        // same id is not skipped by the equality check.
        if (mainLocationInfo != null) {
            if (!mainLocationInfo.isComplete()) {
                mySelectedId = previousId
                error(
                    "Location.select(), mainInfo is incomplete, id=$resolvedId, skipped"
                )
            }
        }
        // A null resolved info leaves the controller with no info listener.
        getMainInfo()?.eventDispatcher?.remove(myLocationListener)
        myMainInfo = mainLocationInfo
        getMainInfo()?.eventDispatcher?.add(myLocationListener)
        val sentMoving = isHomeInfoUsable(getSelectedId() ?: error(
            "Required value was null."
        ))
        val sentHome = mainLocationInfo != null && (mainLocationInfo.getId() == "#home" || mainLocationInfo.getId() == locationManager.homeId())
        // The default value is used when the home is moving or no info was found.
        val sentValue = if (!sentMoving && mainLocationInfo != null) mainLocationInfo.getValue() else LocationDefaults.defaultValue()
        var sentInfoCopy = mainLocationInfo
        if (!myThreadController.isMainThread()) {
            sentInfoCopy = mainLocationInfo?.copyInfo()
        }
        sentInfoCopy?.setThreadController(myThreadController)
        val sealedInfo = sentInfoCopy
        // The selection is applied on the controller's own thread
        myThreadController.post {
            // Disposed or repeated selections still run onFinish but change nothing.
            if (myIsDisposed) {
                onFinish.run()
                return@post
            }
            if (getPendingLocationId() == id) {
                onFinish.run()
                return@post
            }
            myPendingLocationId = id
            mySentHome = sentHome
            mySentResolvedId = resolvedId
            mySentMoving = sentMoving
            mySentValue = sentValue
            // The weather listener is added at most once, however many selections are made.
            if (!locationNotifier.signal().hasListener(myWeatherListener)) {
                locationNotifier.signal().addListener(myWeatherListener)
            }
            // With no resolved info, the previous sent info is kept.
            if (sealedInfo != null) {
                val info = LocationInfo(LocationData())
                info.copyFrom(sealedInfo)
                mySentInfo = info
            }
            myNeedsRecompute = home
            mySentLoaded = mayUseGeoLocation
            mySentResolvedName = sentResolvedName
            val pendingDelta = getPendingDelta()
            // A selection always marks everything for refresh and flags the subscription in one
            // event.
            pendingDelta.refreshAll = true
            pendingDelta.subscribed = true
            flushPendingDelta()
            onFinish.run()
        }
        locationNotifier.notifyLocationChanged()
    }

    fun requirePendingLocationId(): String {
        return getPendingLocationId() ?: error("Required value was null.")
    }

    fun requireSentInfo(): LocationInfo {
        return getSentInfo() ?: error("Required value was null.")
    }

    fun requireMainInfo(): LocationInfo {
        return getMainInfo() ?: error("Required value was null.")
    }

    /**
     * Clears only controller-thread state; the selected id and main info on the main thread stay,
     * and listeners still fire refreshAll.
     */
    fun reset() {
        myThreadController.checkThread()
        myPendingLocationId = null
        mySentResolvedId = null
        if (getSentInfo() != null) {
            mySentInfo = null
        }
        if (locationNotifier.signal().hasListener(myWeatherListener)) {
            locationNotifier.signal().removeListener(myWeatherListener)
        }
        myNeedsRecompute = false
        mySentLoaded = false
        mySentResolvedName = null
        getPendingDelta().refreshAll = true
        getPendingDelta().subscribed = true
        flushPendingDelta()
    }

    fun getSentResolvedId(): String? {
        myThreadController.checkThread()
        return mySentResolvedId
    }

    /**
     * Example: with recompute on and a geo id of "abc", it returns "abc"; otherwise, or if that id
     * is null, it falls back to the sent info parent's locationId, or null.
     */
    fun getSentResolvedName(): String? {
        myThreadController.checkThread()
        if (isNeedsRecompute()) {
            val resolvedName = mySentResolvedName
            if (resolvedName != null) return resolvedName
        }
        return getSentInfo()?.getParentInfo()?.locationId()
    }

    fun getSentParentInfo(): LocationInfo? {
        return getSentInfo()?.getParentInfo()
    }

    /**
     * Same as selectLocationAsync, but with no completion callback.
     */
    fun selectLocationSilently(id: String) {
        selectLocationAsync(id, EmptyGlCallback)
    }

    /**
     * Posting lets callers on any thread select; the selection runs later on the main thread.
     */
    fun selectLocationAsync(id: String, onFinish: GlCallback) {
        AppContext.mainThreadController().post {
            selectLocationDeferred(id, onFinish)
        }
    }

    fun setSentMoving(value: Boolean) {
        mySentMoving = value
    }

    fun setSentHome(value: Boolean) {
        mySentHome = value
    }

    fun setSentValue(value: Float) {
        mySentValue = value
    }

    /**
     * The delta is detached before firing, so flags that listeners set go into a new delta for the
     * next flush.
     */
    fun flushPendingDelta() {
        myThreadController.checkThread()
        val delta = myPendingDelta ?: return
        val event = DeltaEvent(
            Event.Companion.changeType(), delta
        )
        myPendingDelta = null
        onChange.fire(event)
    }

    /**
     * Marks the controller disposed so posted blocks stop. Listener removal is posted to the main
     * thread because getMainInfo checks that thread.
     */
    fun dispose() {
        myThreadController.checkThread()
        myIsDisposed = true
        locationNotifier.signal().removeListener(myWeatherListener)
        locationNotifier.dispose()
        AppContext.mainThreadController().post { detachListeners() }
    }

    /**
     * Makes no thread check; callers on either thread get the same object until the next flush.
     */
    fun getPendingDelta(): RefreshFlags {
        val pendingDelta = myPendingDelta
        if (pendingDelta != null) return pendingDelta
        val delta = RefreshFlags()
        myPendingDelta = delta
        return delta
    }

    fun getPendingLocationId(): String? {
        myThreadController.checkThread()
        return myPendingLocationId
    }

    fun getSentInfo(): LocationInfo? {
        myThreadController.checkThread()
        return mySentInfo
    }

    fun getLocationManager(): LocationManager {
        return locationManager
    }

    fun getSelectedId(): String? {
        // Read on the wallpaper's GL thread too (WallpaperController.applyLandscapeSelection).
        return mySelectedId
    }

    fun getMainInfo(): LocationInfo? {
        AppContext.mainThreadController().checkThread()
        return myMainInfo
    }

    /**
     * Gives the main info's id when there is one; otherwise it gives what the selected id resolves
     * to now.
     */
    fun getCurrentInfoId(): String? {
        AppContext.mainThreadController().checkThread()
        return if (getMainInfo() == null) locationManager.resolveId(getSelectedId()) else getMainInfo()?.getId()
    }

    /**
     * Rejects null and any id that trims to an empty string.
     */
    private fun setSelectedId(value: String?) {
        require(LocationIds.trimId(value ?: error(
            "Required value was null."
        )) != "") { "Failed requirement." }
        mySelectedId = value
    }

    private fun createSunMoonStateComputer(): SunMoonStateComputer = SunMoonStateComputer()

    /**
     * True only for "#home" when its resolved info exists and is usable and the auto-location
     * option is true or null; false gives false. Throws if the id does not resolve.
     */
    private fun isHomeInfoUsable(id: String): Boolean {
        AppContext.mainThreadController().checkThread()
        val resolvedId = locationManager.resolveId(id)
        val info =
            LocationId.get(resolvedId ?: error(
                "Required value was null."
            ))
        return if (id == "#home" && info != null && info.isUsable()) {
            val autoLocation = Options.getAutoLocation()
            autoLocation != false || autoLocation == true
        } else false
    }

    /**
     * Runs on the main thread after dispose; the manager listener is removed only if it was added.
     */
    private fun detachListeners() {
        getMainInfo()?.eventDispatcher?.remove(myLocationListener)
        if (mySubscribed) {
            locationManager.onChange.removeListener(myLocationManagerListener)
        }
    }

    /**
     * Marks the info for refresh and fires it at once.
     */
    private fun requestRefresh() {
        myThreadController.checkThread()
        getPendingDelta().refreshInfo = true
        flushPendingDelta()
    }

    private fun selectLocationDeferred(
        id: String,
        onFinish: GlCallback
    ): Unit = selectLocation(id, onFinish)

    /**
     * A do-nothing callback for selections that need no completion.
     */
    private object EmptyGlCallback : GlCallback {
        override fun run() {}
    }
}

/**
 * The manager of the user's locations (getLocationManager).
 */
val LocationController.locationManager: LocationManager
    get() = getLocationManager()
