/*
 * Tracks location fixes from a pluggable LocationService and decides whether a fix moved far
 * enough to need a fresh lookup. It also delivers the resulting LocationInfo, or an error, to the
 * LocationRequestTask objects waiting in pendingTasks. Fixes and errors arrive through listeners
 * that setLocationService attaches. A far move queues a lookup in the location store; a near one
 * re-delivers lastLocationInfo. When a lookup result reaches onLocationInfoKnown, the geo
 * provider, recent list and visited ids are updated and locationChanged fires. Monitoring is
 * switched by updateMonitoring, which does nothing until a service has been set.
 */
package app.location

import app.core.LocationIdResolver
import app.geo.GeoLocation
import app.json.JsonHelper
import app.weather.WeatherManager
import geo.AndroidLocationTask
import geo.LocationService
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue
import rs.core.p
import settings.Settings
import yo.core.options.GeoLocationOptions
import time.TimeUtil
import app.location.LocationId as LocationInfoCache

class GeoLocationMonitor(private val locationManager: LocationManager) {
    /**
     * When true, addTask answers a new task from lastLocationInfo and skips updateMonitoring.
     */
    private var useCachedLocation = false
    private var locationService: LocationService? = null
    private var androidLocationRequestTask: AndroidLocationTask? = null
    /**
     * Number of requestMonitoring calls not yet balanced by releaseMonitoringRequest; while
     * nonzero, updateMonitoring keeps monitoring on.
     */
    private var monitoringRequestCount = 0
    /**
     * Latest info from onLocationInfoKnown or restoreLastLocation; handed to tasks again when a
     * fix needs no new lookup.
     */
    private var lastLocationInfo: LocationInfo? = null

    @JvmField
    val locationChanged = ObservableValue()

    /**
     * Oldest first; onLocationInfoKnown moves a repeated id to the end and trims the list to 50
     * entries.
     */
    private val visitedLocationIds = ArrayList<String>()
    private val pendingTasks = ArrayList<LocationRequestTask>()
    /**
     * Each function reference is stored once so that setLocationService can remove from the old
     * service the same instance it added.
     */
    private val locationListener = ::onLocationEvent
    private val errorListener = ::handleError
    private val stopCallback = ::stopLocationManager

    companion object {
        @JvmField
        var debug = false

        fun fusedProviderName(): String {
            return if (LocationIdResolver.store == app.core.Store.HUAWEI) "huawei_fused" else "google_fused"
        }

        fun getDefaultLocationServiceId(): String = fusedProviderName()
    }

    /**
     * Runs a one-shot request from the service; when it finishes it clears the field and
     * re-evaluates monitoring. If the service returns no task, the field stays null and nothing
     * starts.
     */
    private fun startAndroidLocationRequest() {
        if (androidLocationRequestTask != null) error("androidLocationRequestTask is already running")
        val task = getLocationService().createRequestTask()
        androidLocationRequestTask = task
        if (task == null) return
        task.onFinishSignal.once { event ->
            androidLocationRequestTask = null
            updateMonitoring()
        }
        task.start()
    }

    /**
     * Compares the provider's stored coordinates with the new fix; NaN stored coordinates mean no
     * known position, so a lookup is needed.
     */
    private fun needDownloadLocationInfo(lat: Double, lon: Double, location: GeoLocation): Boolean {
        val fixLatitude = location.getLatitude()
        val fixLongitude = location.getLongitude()
        if (lat.isNaN() || lon.isNaN()) return true

        val distance = GeoLocation.distance(lat, lon, fixLatitude, fixLongitude)

        // The threshold is 500 (meters, per the log): a distance of 320 gives false and 750 gives
        // true.
        val needDownload = distance > 5 * 100
        if (debug && !LocationService.silent)
            p("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$needDownload\ndistance between location and last lastGeoLocation is $distance meters")
        return needDownload
    }

    private fun onLocationEvent(event: GeoLocation?) {
        // A null fix from the service throws IllegalStateException here.
        onLocationChanged(location = checkNotNull(event))
    }

    private fun onLocationChanged(location: GeoLocation) {
        if (debug) p("GeoLocationMonitor.locationChange(), ${location.getLatitude()},${location.getLongitude()}, accuracy=${location.getAccuracy()}")
        val geoProvider = locationManager.getGeoProvider()

        val needDownloadLocation = needDownloadLocationInfo(
            geoProvider.getLatitude(),
            geoProvider.getLongitude(),
            location
        )
        if (needDownloadLocation) p("Significant location-change, ${location.getLatitude()},${location.getLongitude()}, accuracy=${location.getAccuracy()}, distance=${
            GeoLocation.distance(
                geoProvider.getLatitude(),
                geoProvider.getLongitude(),
                location.getLatitude(),
                location.getLongitude()
            )
        }")

        // On a near fix, refreshing lastCityIdTimestamp extends the current city's stay used by
        // the two-hour check in onLocationInfoKnown, and any running lookup is cancelled.
        val locationStore = checkNotNull(locationManager.getLocationStore())
        val isLookupRunning = locationStore.isRunning()
        if (!needDownloadLocation) {
            geoProvider.lastCityIdTimestamp = TimeUtil.now()
            if (isLookupRunning) locationStore.cancel()
        }
        if (needDownloadLocation) {
            // The lookup is queued with start=false; its result is expected back through
            // onLocationInfoKnown.
            locationStore.request(locationInfo = location, start = false)
        } else {
            // Copied because a finishing task calls removeTask, which would change pendingTasks
            // during iteration; lastLocationInfo may be null here.
            val tasks = ArrayList(pendingTasks)
            for (task in tasks) {
                task.onLocationResult(lastLocationInfo, null)
            }
        }
    }

    private fun notifyTasksError(error: RsError) {
        // Snapshot for the same reason: each errorFinish removes its task from pendingTasks.
        val tasks = pendingTasks.toTypedArray()
        for (task in tasks) {
            task.onLocationResult(null, error)
        }
    }

    private fun handleError(error: RsError) {
        notifyTasksError(error)
    }

    private fun stopLocationManager() {
        locationManager.stop()
    }

    /**
     * Example: no monitoring requests, one pending task and location allowed give
     * needMonitoring=true, so monitoring starts unless the service already monitors.
     */
    private fun updateMonitoring() {
        val requestCount = monitoringRequestCount
        val needMonitoring = !(requestCount == 0 && pendingTasks.size == 0) && Settings.isLocationAllowed()
        if (debug) p("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        // Tasks added before Host sets the service wait for it (setLocationService).
        if (locationService == null || getLocationService().isMonitoring() == needMonitoring) return
        if (!needMonitoring) getLocationService().stopMonitoring() else getLocationService().startMonitoring()
    }

    /**
     * Each id becomes {"id": id}, appended to parent in list order; readVisitedLocations reads the
     * same shape.
     */
    fun writeVisitedLocations(parent: MutableList<JsonObject>) {
        for (id in visitedLocationIds) {
            val map = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(map, "id", id)
            val jsonObject = JsonObject(map)
            parent.add(jsonObject)
        }
    }

    fun writeJson(parent: MutableList<JsonElement>) {
        val list = ArrayList<JsonObject>()
        writeVisitedLocations(list)
        parent.addAll(list)
    }

    fun readJson(array: JsonArray?) = readVisitedLocations(array)

    /** The visited location ids. */
    fun getIds(): ArrayList<String> = getVisitedLocationIds()

    fun setProvider(service: LocationService) = setLocationService(service)

    fun start() = startLocationService()

    fun stop() = stopLocationService()

    fun setLocation(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, locationInfo: LocationInfo) =
        onLocationInfoKnown(latitude, longitude, altitude, accuracy, locationInfo)

    fun getLastLocationInfo(): LocationInfo? = lastLocationInfo

    fun getOptions(): GeoLocationOptions = GeoLocationOptions

    fun getLocationService(): LocationService {
        return locationService ?: throw NullPointerException("locationService is not assigned yet")
    }

    /**
     * Returns the live list, so a caller's changes alter the monitor's state.
     */
    fun getVisitedLocationIds(): ArrayList<String> {
        return visitedLocationIds
    }


    /**
     * Example for the visited list: [a, b, c] with id b becomes [a, c, b]; adding a new id to 50
     * entries drops the first.
     */
    fun onLocationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, locationInfo: LocationInfo) {
        val locationId: String = locationInfo.getId()

        var i = visitedLocationIds.indexOf(locationId)
        if (i != -1) visitedLocationIds.removeAt(i)
        visitedLocationIds.add(locationId)
        i = visitedLocationIds.size
        if (i > 50) {
            visitedLocationIds.removeAt(0)
        }

        lastLocationInfo = locationInfo
        if (debug) p("locationInfoKnown(), id=$locationId, name=${locationInfo.getName()}")

        // This check runs after the visited list and lastLocationInfo are already updated, so
        // those changes remain when it throws.
        if (LocationInfoCache.find(locationId) == null) throw IllegalStateException("LocationInfo is null for locationId=$locationId")

        val geoProvider = locationManager.getGeoProvider()
        geoProvider.setCoordinates(latitude, longitude)
        geoProvider.setAltitude(altitude)
        geoProvider.setAccuracy(accuracy)
        // oldLocation is the name of the new id; pLocation is the name of the provider's previous
        // id, read before setLocationId replaces it.
        val oldLocation = LocationIds.normalize(locationManager.resolveLocationName(locationId))

        val probe = LocationIds.normalize(geoProvider.getLocationId())
        val pLocation = LocationIds.normalize(locationManager.resolveLocationName(geoProvider.getLocationId()))

        // On a city change, the previous city is added to recents only if its first and last
        // timestamps lie more than 7,200,000 ms apart. For example, a first at 0 h and a last at 3
        // h qualify. Then a new stay starts.
        if (pLocation != oldLocation) {
            // more than two hours between the first and the last timestamp
            if (pLocation != null && !TimeUtil.isUnset(geoProvider.firstCityIdTimestamp) && !TimeUtil.isUnset(geoProvider.lastCityIdTimestamp) && geoProvider.lastCityIdTimestamp - geoProvider.firstCityIdTimestamp > 7200000L) {
                locationManager.addRecent(pLocation)
            }
            geoProvider.firstCityIdTimestamp = TimeUtil.now()
        }

        if (probe != locationId) {
            geoProvider.setLocationId(locationId)
        }
        geoProvider.lastCityIdTimestamp = TimeUtil.now()
        // Provider listeners are notified once, after all setters, and then locationChanged fires.
        geoProvider.dispatchChanges()
        locationChanged.dispatch(null)

        // Copied because tasks remove themselves while finishing.
        val tasks = ArrayList(pendingTasks)
        for (task in tasks) {
            task.onLocationResult(locationInfo, null)
        }
    }

    /**
     * Removing may leave no tasks or requests, and then updateMonitoring stops the service.
     */
    fun removeTask(task: LocationRequestTask?) {
        pendingTasks.remove(task)
        updateMonitoring()
    }

    fun addTask(task: LocationRequestTask) {
        pendingTasks.add(task)
        // In cached mode a task is answered at once only if info exists and no lookup is running;
        // otherwise it waits for a later result.
        if (useCachedLocation) {
            val locationStore = checkNotNull(locationManager.getLocationStore())
            if (lastLocationInfo != null && !locationStore.isRunning()) {
                task.onLocationResult(lastLocationInfo, null)
            }
            return
        }
        updateMonitoring()
    }

    /**
     * The list is cleared first, so a null array leaves it empty; entries without a string "id"
     * are skipped.
     */
    fun readVisitedLocations(array: JsonArray?) {
        visitedLocationIds.clear()
        if (array == null) return
        for (j in array.indices) {
            val each = array[j]
            val k = JsonHelper.getString(each, "id")
            if (k == null) continue
            visitedLocationIds.add(k)
        }

        if (WeatherManager.debugLogging) {
            p("visitedLocations read...")
            for (id in visitedLocationIds) {
                val locationInfo = LocationInfoCache.find(id)
                p("$id, ${locationInfo?.getName()}")
            }
        }
    }

    fun startLocationService() {
        locationService?.start()
    }

    fun releaseMonitoringRequest() {
        // Calls must be balanced with requestMonitoring; an extra release throws.
        if (monitoringRequestCount == 0) throw IllegalStateException("monitoringRequestCount is 0")
        monitoringRequestCount--
        updateMonitoring()
    }

    fun stopLocationService() {
        locationService?.stop()
    }

    /**
     * Throws if no service is set yet. If the service is not monitoring and no one-shot request
     * runs, a one-shot request starts, and its finish calls updateMonitoring.
     */
    fun requestMonitoring() {
        monitoringRequestCount++
        if (getLocationService().isMonitoring()) return
        if (androidLocationRequestTask != null) return
        startAndroidLocationRequest()
    }

    /**
     * Detaches all three listeners from the old service and disposes it before attaching them to
     * the new one. The final updateMonitoring starts monitoring for tasks added before any service
     * existed.
     */
    fun setLocationService(service: LocationService) {
        if (locationService == service) return
        locationService?.let { oldService ->
            oldService.getOnLocation().remove(locationListener)
            oldService.getOnError().remove(errorListener)
            oldService.getOnStopRequest().remove(stopCallback)
            oldService.dispose()
        }
        locationService = service
        service.getOnLocation().add(locationListener)
        service.getOnError().add(errorListener)
        service.getOnStopRequest().add(stopCallback)
        locationManager.updateGeoWatching()
        updateMonitoring()
    }

    /**
     * The cache lookup may yield null; the id is appended only when not already visited.
     */
    fun restoreLastLocation() {
        val id = locationManager.getGeoProvider().getLocationId() ?: return
        lastLocationInfo = LocationInfoCache.find(id)
        if (!visitedLocationIds.contains(id)) {
            visitedLocationIds.add(id)
        }
    }
}
