package app.location

import kotlinx.serialization.json.JsonObject
import rs.core.event.DeltaEvent
import rs.core.event.ObservableValue
import rs.core.event.Signal
import settings.Settings
import rs.core.task.Task2

/**
 * The user's locations: home, the selected location, the recent and favorite locations, the geo and
 * IP locations. [pendingUpdates] (a LocationManagerLoadTask) loads them from the app database;
 * [repository] saves every change once that load has succeeded.
 */
class LocationManager {
    enum class Mode {
        /** The demo locations have been added. */
        GLOBAL_ADDED
    }

    class RecentLocation(val favorite: Boolean)

    class UpdateState {
        var isDirty = false
    }

    inner class HomeController {
        /**
         * True once the load has applied the saved home.
         */
        var isHomeReady = false

        val isHomeSet: Boolean
            get() = fixedHomeId != null

        fun applyHomeJson(json: JsonObject) {
            repository.readJson(json)
        }

        /** The home's id (homeId). */
        fun getId(): String = homeId

        fun describe(): String = "homeId=$homeId, fixedHomeId=$fixedHomeId, isHomeReady=$isHomeReady"
    }

    val repository = LocationRepository(this)
    val homeController = HomeController()
    val updateState = UpdateState()
    val geoWatcher = GeoLocationMonitor(this)

    /**
     * Where the device was last found.
     */
    @get:JvmName("geoProviderValue")
    var geoProvider = location.LocationInfo()
        private set

    fun getGeoProvider(): location.LocationInfo = geoProvider

    /** The device's location (geoProvider). */
    fun getHomeLocationInfo(): location.LocationInfo = geoProvider

    /** The geo watcher, which keeps the visited geo-locations. */
    fun getGeoLocationHistory(): GeoLocationMonitor = geoWatcher

    /** The geo watcher. */
    val geoLocationMonitor: GeoLocationMonitor
        get() = geoWatcher

    /**
     * The load task until it has finished, then null.
     */
    var pendingUpdates: Task2? = null

    var mode: Mode? = null
        private set

    @get:JvmName("fixedHomeIdValue")
    var fixedHomeId: String? = null
        private set

    fun getFixedHomeId(): String? = fixedHomeId

    private var myGeoLocationOn = false
    private var mySelectedId: String? = null
    private var ipLocation: LocationIdStore? = null
    private var recents: MutableList<String> = ArrayList()
    val recentMap: MutableMap<String, RecentLocation> = HashMap()
    private var updateTask: Task2 = UpdateTask()
    private var started = false
    private var geoWatching = false
    private var ipDetectTask: IpDetectTask? = null
    private var locationStore: LocationSync? = SimpleLocationInfoDownloader()
    private var locationSource: LocationDownloader? = null

    /**
     * Dispatched once the saved locations are loaded.
     */
    val onStart = Signal()

    init {
        val loadTask = LocationManagerLoadTask(this)
        loadTask.onFinishSignal.add {
            if (loadTask.isSuccess) {
                repository.setReady(true)
                started = true
                onStart.dispatch()
            }
        }
        pendingUpdates = loadTask
        // The device found at another place: while the home follows the device, that is the new home.
        geoWatcher.locationChanged.add {
            if (myGeoLocationOn && fixedHomeId == null) {
                onStateChange()
                fireChange(home = true)
            }
        }
    }

    /**
     * The saved locations are loaded.
     */
    fun isStarted(): Boolean = started

    /**
     * The user lets the app use the device's location.
     */
    val isGeoLocationAvailable: Boolean
        get() = Settings.isLocationAllowed()

    /**
     * The home follows the device's location.
     */
    @get:JvmName("geoLocationEnabledValue")
    val isGeoLocationEnabled: Boolean
        get() = myGeoLocationOn && isGeoLocationAvailable

    fun isGeoLocationEnabled(): Boolean = isGeoLocationEnabled

    /** The home follows the device (isGeoLocationOn). */
    fun hasGeoLocation(): Boolean = isGeoLocationOn

    fun hasFixedHome(): Boolean = fixedHomeId != null

    /**
     * Finds the place of a device fix (the geo watcher hands it each significant move).
     */
    fun getLocationStore(): LocationSync? = locationStore

    fun setLocationStore(value: LocationSync) {
        locationStore?.stop()
        locationStore = value
    }

    fun getLocationSource(): LocationDownloader? = locationSource

    fun setLocationSource(value: LocationDownloader) {
        locationSource = value
    }

    /**
     * Watches the device's moves while the home follows them, and stops when it does not.
     */
    fun updateGeoWatching() {
        val need = isGeoLocationEnabled
        if (need == geoWatching) return
        geoWatching = need
        if (need) geoWatcher.requestMonitoring() else geoWatcher.releaseMonitoringRequest()
    }

    /**
     * The device's location service asked to stop: nothing is watched any more.
     */
    fun stop() {
        if (geoWatching) {
            geoWatching = false
            geoWatcher.releaseMonitoringRequest()
        }
        geoWatcher.stopLocationService()
    }

    fun getIpDetecting(): Boolean = ipDetectTask != null

    /**
     * Starts looking for the IP location, unless a search is running; when found, it becomes
     * [ipLocationInfo].
     */
    fun startIpDetect(): IpDetectTask {
        ipDetectTask?.let { return it }
        val task = IpDetectTask()
        ipDetectTask = task
        task.onFinishSignal.add {
            ipDetectTask = null
            val info = task.locationInfo
            if (task.isSuccess && info != null) {
                val store = LocationIdStore()
                store.setLocationId(info.id)
                setIpLocationInfo(store)
            }
        }
        task.start()
        return task
    }

    /**
     * The home found (the device's or the IP location) becomes the home: while the home follows the
     * device (geo location on) it is the geo location, else the fixed home. Null leaves the home as
     * it is.
     */
    fun applyHomeInfo(info: LocationInfo?) {
        if (info == null) return
        if (!myGeoLocationOn) {
            setFixedHomeId2(info.id)
            return
        }
        if (geoProvider.locationId != info.id) {
            geoProvider.locationId = info.id
            geoProvider.dispatchChanges()
        }
        if (fixedHomeId != null) setFixedHomeId2(null) else fireChange(home = true)
        onStateChange()
    }

    @set:JvmName("isGeoLocationOnValue")
    var isGeoLocationOn: Boolean
        get() = myGeoLocationOn
        set(value) = setGeoLocationOn(value)

    /** The home follows the device's location. */
    @set:JvmName("geoLocationOnValue")
    var geoLocationOn: Boolean
        get() = myGeoLocationOn
        set(value) = setGeoLocationOn(value)

    /** The device's location (geoProvider). */
    fun geoLocation(): location.LocationInfo = geoProvider

    fun getGeoLocation(): location.LocationInfo = geoProvider

    /**
     * The selected location's info; throws when the selected id does not resolve.
     */
    fun getSelectedLocation(): LocationInfo = LocationId.getOrThrow(checkNotNull(resolveId(selectedLocationId)))

    /**
     * The selected location; the home ("#home") until another is selected.
     */
    @get:JvmName("selectedLocationIdValue")
    val selectedLocationId: String
        get() = mySelectedId ?: "#home"

    fun getSelectedLocationId(): String = selectedLocationId

    /** The selected location (selectedLocationId). */
    @get:JvmName("selectedIdValue")
    val selectedId: String
        get() = selectedLocationId

    fun setSelectedLocation(id: String?, isHome: Boolean) = selectLocation(id, isHome)

    /**
     * The resolved id of the selected location (the home's while none is selected).
     */
    fun getCurrentLocationId(): String? = resolveId(selectedLocationId)

    val ipLocationInfo: LocationIdStore?
        get() = ipLocation

    /**
     * Favorites first, then the other recent locations, each group in the order added.
     */
    val recentIds: MutableList<String>
        get() = recents

    /**
     * The fixed home, else the geo or IP location, else Oxford, which every load adds.
     */
    val homeId: String
        get() {
            val geoId = if (myGeoLocationOn) geoProvider.locationId else null
            return fixedHomeId ?: geoId ?: ipLocation?.getLocationId() ?: DEFAULT_HOME_ID
        }

    fun homeId(): String = homeId

    fun getResolvedHomeId(): String = homeId

    fun getHomeLocationId(): String = homeId

    fun resolveHomeId(): String = homeId

    @get:JvmName("homeLocationIdValue")
    val homeLocationId: String
        get() = homeId

    fun getHome(): HomeController = homeController

    /** The saved home has been applied. */
    fun hasHome(): Boolean = homeController.isHomeReady

    /** The resolved id of the selected location. */
    fun getSelectedId(): String = checkNotNull(resolveId(selectedLocationId))

    /**
     * Starts the load of the saved locations.
     */
    fun start() {
        pendingUpdates?.start()
    }

    fun setGeoLocationOn(value: Boolean) {
        if (myGeoLocationOn == value) return
        myGeoLocationOn = value
        onStateChange()
        fireChange(home = true)
    }

    /**
     * Dispatched with the id when a home is fixed.
     */
    val fixedHomeSignal = ObservableValue<String>()

    fun setFixedHomeId2(id: String?) {
        if (fixedHomeId == id) return
        fixedHomeId = id
        onStateChange()
        fireChange(home = true)
        if (id != null) fixedHomeSignal.dispatch(id)
    }

    /**
     * A location was changed in place: the next update saves the state.
     */
    fun notifyChanged() {
        updateState.isDirty = true
    }

    fun invalidate() = notifyChanged()

    fun notifyChange() = notifyChanged()

    /**
     * Selects [id] ("#home" for the home wherever it is); a location other than the home also
     * goes to the recent locations.
     */
    fun selectLocation(id: String?, isHome: Boolean = false) {
        if (!isHome && id != null && id != "#home") addRecents(listOf(id), false)
        if (mySelectedId == id) return
        mySelectedId = id
        onStateChange()
        fireChange(selected = true)
    }

    fun setSelectedLocationId(id: String?) = selectLocation(id, true)

    fun setIpLocationInfo(value: LocationIdStore?) {
        ipLocation = value
        onStateChange()
        fireChange(home = true)
    }

    /**
     * Replaces the recent ids, as a restore does; recentMap keeps only the entries of the new list.
     */
    fun setRecentIds(ids: MutableList<String>) {
        recents = ids
        recentMap.keys.retainAll(ids.toSet())
    }

    /**
     * Adds the ids not yet among the recent locations: favorites after the last favorite, others
     * at the end.
     */
    fun addRecent(id: String) = addRecents(listOf(id), false)

    fun addRecents(ids: List<String>, favorite: Boolean) {
        for (rawId in ids) {
            val id = LocationIds.normalizeId(rawId)
            if (recentMap.containsKey(id)) continue
            if (favorite) {
                val firstRecent = recents.indexOfFirst { recentMap[it]?.favorite != true }
                recents.add(if (firstRecent == -1) recents.size else firstRecent, id)
            } else {
                recents.add(id)
            }
            recentMap[id] = RecentLocation(favorite)
        }
        onStateChange()
    }

    fun setMode(value: Mode) {
        mode = value
    }

    /**
     * "#home" gives the home id, any other id its "gn:" form.
     */
    fun resolveId(id: String?): String? {
        if (id == "#home") return homeId
        return LocationIds.normalizeIdOrNull(id)
    }

    fun resolveInfoId(id: String?): String? = resolveId(id)

    /** The id of the city that holds the weather of [id] (locations here are cities). */
    fun resolveCityId(id: String?): String? = resolveId(id)

    fun resolveLocationId(id: String?): String? = resolveId(id)

    fun resolveLocationName(id: String?): String? = resolveId(id)

    /**
     * Forgets everything, before a load applies what was saved.
     */
    fun reset() {
        myGeoLocationOn = false
        fixedHomeId = null
        mySelectedId = null
        ipLocation = null
        recents = ArrayList()
        recentMap.clear()
        mode = null
        geoProvider = location.LocationInfo()
        geoWatcher.readVisitedLocations(null)
        homeController.isHomeReady = false
        updateState.isDirty = false
    }

    /**
     * Runs an update on the next turn of the main thread, unless one is running.
     */
    fun commit() = scheduleUpdate()

    fun apply() = scheduleUpdate()

    fun scheduleUpdate() {
        if (updateTask.isRunning) return
        val task = UpdateTask()
        updateTask = task
        task.start()
    }

    /**
     * The last update task; it may be running.
     */
    fun currentTask(): Task2 = updateTask

    /**
     * Dispatched with a LocationManagerDelta when the home or the selected location changes.
     */
    @JvmField
    val onChange = ObservableValue<DeltaEvent>()

    val changeEvent: ObservableValue<DeltaEvent>
        get() = onChange

    private fun fireChange(home: Boolean = false, selected: Boolean = false) {
        val delta = LocationManagerDelta()
        delta.isHomeChanged = home
        delta.isSelectedChanged = selected
        onChange.dispatch(DeltaEvent("change", delta))
    }

    private fun onStateChange() {
        if (!repository.isRestoring) repository.requestFullSave()
    }

    /**
     * Saves the whole state when the update state is dirty.
     */
    private inner class UpdateTask : Task2() {
        override fun doStart() {
            threadController.post {
                if (updateState.isDirty) {
                    updateState.isDirty = false
                    repository.requestFullSave()
                }
                done()
            }
        }
    }

    companion object {
        /**
         * Oxford, the village's own place.
         */
        const val DEFAULT_HOME_ID = "gn:2640729"

        @JvmField
        val CoordinateFormat = CoordinateFormatter

        fun getLocationInfo(id: String): LocationInfo = LocationId.getOrThrow(id)
    }
}
