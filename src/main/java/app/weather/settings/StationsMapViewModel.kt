/*
 * Drives a map of weather stations around one location. loadStations downloads the station list
 * for the coordinates in args and publishes it through stationsState. The selection methods track
 * one station by provider id and report changes through the listener callbacks, and requestWeather
 * loads current weather for the selected station into weatherState. args must be set before any
 * load, since the coordinate and location getters read it on every access. A station that needs an
 * unlimited license waits in pendingStationId until onLicenseChanged reports a change, and
 * onDispose cancels both downloads and drops every listener.
 */
package app.weather.settings

import app.json.JsonDownloadTask
import app.json.JsonHelper
import app.locale.ErrorMessages
import app.location.CoordinateFormatter as CoordinateFormat
import app.location.LocationInfo
import app.location.LocationManager
import app.location.StationInfo
import weather.WeatherDefaults
import weather.WeatherDownloadTask
import weather.WeatherInfoFactory
import weather.WeatherProcessor
import app.weather.WeatherRequest
import weather.Weather as WeatherState
import jsonutil.JsonObjects
import result.LoadResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import k5.SunMoonStateComputer
import server.RequestUrlConfig
import rs.core.analyticsAssert
import rs.core.logDebug
import rs.core.logInfo
import rs.core.event.CallbackFactory
import rs.core.event.ResultValue
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import app.time.Settings
import bundle.Arguments as LocationArgs
import app.json.getElement
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel

class StationsMapViewModel : ViewModel() {
    val weatherState = ResultValue<LoadResult<WeatherInfo>?>(null)
    val stationsState = ResultValue<LoadResult<List<StationItem>>?>(null)

    /**
     * Resolved from the current list on each read, so it is null when no list has loaded or when
     * the selected id is not in that list.
     */
    val selectedStation: StationItem?
        get() {
            val list = stationsState.value?.data ?: return null
            return selectedStationId?.let { id -> list.firstOrNull { it.providerId == id } }
        }

    lateinit var args: LocationArgs
    var listListener: ((Any?) -> Unit)? = null
    var selectionListener: ((StationItem, Boolean) -> Unit)? = null
    var loadingListener: ((Boolean) -> Unit)? = null
    var licenseRequestListener: (() -> Unit)? = null
    var navigateListener: ((LocationArgs) -> Unit)? = null

    private var stationsTask: JsonDownloadTask? = null
    /**
     * License state remembered by onLicenseChanged and compared on its next call to detect a
     * change.
     */
    private var wasUnlimited = false
    /**
     * Station held back by onStationChosen until the license changes; onLicenseChanged clears it
     * after each call.
     */
    private var pendingStationId: String? = null
    private var selectedStationId: String? = null
    private var weatherLoadTask: WeatherDownloadTask? = null
    /**
     * Weather per provider id; requestWeather publishes an entry found here without starting a
     * download.
     */
    private val weatherCache = HashMap<String, WeatherInfo>()
    /**
     * Throws IllegalStateException when args has no location_id; weather requests and the stale
     * check both depend on it.
     */
    private val locationId: String get() = checkNotNull(args.getString("location_id"))
    private val locationInfo: LocationInfo get() = LocationManager.getLocationInfo(locationId)
    private val lat: Double get() = args.getDouble("extra_lat")
    private val long: Double get() = args.getDouble("extra_long")
    private val clock = SunMoonStateComputer()
    /**
     * A single instance reused by parseWeather: each response is parsed into it before data and
     * state are derived from it.
     */
    private val weatherStaleCheck = WeatherState()
    private val weatherProcessor = WeatherProcessor()
    private val licenseManager: LicenseManager get() = YoModel.licenseManager
    /**
     * Kept as one field so every weather task reports through the same function, which casts the
     * task back and hands it to handleLoadTaskFinish.
     */
    private val loadTaskFinishListener = { e: TaskEvent -> onLoadTaskFinished(e) }

    /**
     * Throws if stationId is not in the loaded list, and does nothing when no list has loaded. The
     * previous station, if still listed, is reported deselected before the new one is reported
     * selected, and loadingListener(true) signals that weather is expected; the download itself
     * starts only in requestWeather.
     */
    fun selectStation(stationId: String) {
        logInfo(TAG, "onStationClick: $stationId")
        val list = stationsState.value?.data ?: return
        val station = checkNotNull(list.firstOrNull { it.providerId == stationId })
        selectedStationId?.let { prev ->
            list.firstOrNull { it.providerId == prev }?.let {
                selectionListener?.invoke(it, false)
            }
        }
        selectedStationId = stationId
        selectionListener?.invoke(station, true)
        loadingListener?.invoke(true)
    }

    /**
     * Only a station with its validity flag set needs an unlimited license. Its id is then
     * remembered so navigation can resume after the license request; otherwise navigation happens
     * at once with station_id args.
     */
    fun onStationChosen(station: StationItem) {
        val limited = station.validity && !licenseManager.isUnlimited
        if (limited) {
            pendingStationId = station.providerId
            licenseRequestListener?.invoke()
            return
        }
        navigateListener?.invoke(createStationArgs(station.providerId))
    }

    /**
     * Runs from onLicenseChanged before pendingStationId is cleared, so the pending id is still
     * readable here. Nothing happens unless the license is now unlimited and the pending station
     * is still listed.
     */
    private fun onLicenseUpdated(isUnlimited: Boolean) {
        logInfo(TAG, "onLicenseUpdated: nowUnlimited=$isUnlimited")
        if (!isUnlimited) return
        val list = stationsState.value?.data ?: return
        val item = list.firstOrNull { it.providerId == pendingStationId } ?: return
        navigateListener?.invoke(createStationArgs(item.providerId))
    }
    /**
     * Any earlier download is cancelled first. The finish callback compares its task with
     * stationsTask, so a task that was replaced or cancelled in the meantime never reaches
     * parseStations.
     */
    fun loadStations() {
        cancelStationsLoad()
        val url = buildStationListUrl(lat, long)
        val task = JsonDownloadTask(url)
        task.forceReload = true
        task.onFinishSignal.addListener(CallbackFactory.create { _: TaskEvent ->
            if (stationsTask === task) parseStations()
        })
        stationsState.value = LoadResult.loading()
        stationsTask = task
        task.start()
    }

    private fun cancelStationsLoad() {
        val task = stationsTask ?: return
        stationsTask = null
        task.cancel()
    }

    /**
     * A missing station field counts as an error. Entries are deduplicated by their JSON id, with
     * a missing id counting as an empty string, so only the first entry without an id is kept.
     * Entries whose StationInfo cannot be built are dropped, and an empty array publishes an empty
     * success list.
     */
    private fun parseStations() {
        val task = stationsTask ?: return
        if (!task.isSuccess) {
            stationsState.value = LoadResult.error(ErrorMessages.getString("Error"))
            return
        }
        val response = checkNotNull(task.getElement())
        val root = JsonObjects.asObject(response)
        val set = HashSet<String>()
        // A single station comes as an object instead of an array
        val stationElement = JsonHelper.find(root, "station")
        val stationArray = when (stationElement) {
            is JsonArray -> stationElement
            null -> null
            else -> JsonArray(listOf(JsonObjects.asObject(stationElement)))
        }
        if (stationArray == null) {
            stationsState.value = LoadResult.error(ErrorMessages.getString("Error"))
            return
        }

        val list = ArrayList<StationItem>()
        for (entry in stationArray) {
            // An entry that is not an object throws ClassCastException here.
            val stationJo = entry as JsonObject
            val id = JsonHelper.getString(stationJo, "id") ?: ""
            if (set.contains(id)) continue
            set.add(id)
            val stationItem = parseStation(stationJo)
            val station = StationInfo.fromJson(stationJo)
            if (station == null) continue
            stationItem.station = station
            list.add(stationItem)
        }

        stationsState.value = LoadResult.success(list)
        stationsTask = null
    }

    private fun onLoadTaskFinished(e: TaskEvent) {
        val task = e.task as WeatherDownloadTask
        handleLoadTaskFinish(task)
    }

    /**
     * A null weatherLoadTask means the load was cancelled, so the result is ignored. A failed task
     * publishes an error with no message. On success, parseWeather turns a null weather object
     * into default state with null data.
     */
    private fun handleLoadTaskFinish(task: WeatherDownloadTask) {
        logInfo(TAG, "handleLoadTaskFinish: ${task.request.url}")
        weatherLoadTask ?: return
        weatherLoadTask = null
        if (!task.isSuccess) {
            weatherState.value = LoadResult.error(null)
            return
        }

        val response = checkNotNull(task.getElement())
        val root = JsonObjects.asObject(response)
        val weatherJo = JsonHelper.getObject(root, "weather")
        weatherState.value = LoadResult.success(parseWeather(weatherJo))
    }

    /**
     * Requests weather for the location with providerId2 as the weather provider. The station's
     * providerId goes in as stationId, which requestWeather compares later to detect a running
     * load for the same station; forceReload bypasses caching.
     */
    private fun loadWeather(item: StationItem) {
        logDebug(TAG, "loadWeather: item=$item")
        val stationId = item.providerId
        val weatherProviderId = item.providerId2
        val request = WeatherRequest(locationId, "current", weatherProviderId)
        request.source = "stationsList"
        request.forceReload = true
        request.stationId = stationId
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(loadTaskFinishListener)
        weatherLoadTask = task
        task.start()
    }

    /**
     * Starts from default state and null data, which is also the result for a null weatherJo.
     * Otherwise state is processed with isWeatherStale, evaluated at the current time for this
     * location. An update time of zero is reported through analyticsAssert, but the result is
     * still returned.
     */
    private fun parseWeather(weatherJo: JsonObject?): WeatherInfo {
        val weatherInfo = WeatherInfo()
        weatherInfo.data = null
        weatherInfo.state = WeatherDefaults.defaultState()
        if (weatherJo != null) {
            weatherStaleCheck.parse(weatherJo)
            weatherInfo.data = WeatherInfoFactory.create(weatherStaleCheck, includeNightWeather = false)
            weatherInfo.state = weatherProcessor.process(weatherStaleCheck, isWeatherStale)
            if (weatherStaleCheck.updateTime.time == 0L) {
                analyticsAssert("StationsListActivity, updateTime is null")
            }
        }
        return weatherInfo
    }

    /**
     * Sets the clock to currentTime and computes for the location's meta. The result is true only
     * when the computed elevation is negative; an elevation of exactly zero counts as not expired.
     */
    fun isCacheExpired(currentTime: Long, locationInfo: LocationInfo): Boolean {
        clock.setTime(currentTime)
        return clock.compute(locationInfo.meta).elevation < 0.0
    }

    val isWeatherStale: Boolean get() = isCacheExpired(Settings.getCurrentTime(), locationInfo)

    fun requestWeather() {
        val item = selectedStation ?: return
        val stationId = item.providerId
        val weatherInfo = weatherCache[stationId]
        // A cached result is used first. While a load for this station is already running, only
        // the loading state is republished and no second task starts.
        if (weatherInfo != null) {
            weatherState.value = LoadResult.success(weatherInfo)
            return
        }
        if (weatherLoadTask?.request?.stationId == stationId) {
            weatherState.value = LoadResult.loading()
            return
        }
        // Cancelling first detaches the listener of a load for another station, so its late result
        // cannot overwrite the new one.
        cancelWeatherLoad()
        loadWeather(item)
    }

    /**
     * Listeners are removed before cancel, so no finish signal from the cancelled task reaches
     * handleLoadTaskFinish. Calling it with no running load does nothing.
     */
    fun cancelWeatherLoad() {
        weatherLoadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            weatherLoadTask = null
        }
    }

    fun dismissSelectionCard() {
        clearSelection()
    }

    /**
     * Returns true only when a selection that resolves to a listed station existed and was
     * cleared.
     */
    fun closeSelection(): Boolean {
        val station = selectedStation
        if (station != null) {
            clearSelection()
            return true
        }
        return false
    }

    /**
     * If the selected id no longer matches a listed station, nothing is reported and the id is
     * kept.
     */
    private fun clearSelection() {
        val station = selectedStation
        station?.let {
            selectionListener?.invoke(it, false)
            loadingListener?.invoke(false)
            selectedStationId = null
        }
    }

    /**
     * A pending station is retried only when the unlimited flag differs from the remembered one.
     * The pending station is dropped in every case, so a later change does not navigate to it.
     */
    fun onLicenseChanged() {
        val unlimited = licenseManager.isUnlimited
        if (pendingStationId == null || unlimited == this.wasUnlimited) {
            wasUnlimited = licenseManager.isUnlimited
        } else {
            onLicenseUpdated(unlimited)
        }
        pendingStationId = null
    }

    override fun onDispose() {
        cancelStationsLoad()
        cancelWeatherLoad()
        listListener = null
        loadingListener = null
        selectionListener = null
        licenseRequestListener = null
        navigateListener = null
    }

    private fun createStationArgs(stationId: String): LocationArgs {
        val args = LocationArgs()
        args.putString("station_id", stationId)
        return args
    }

    companion object {
        private const val TAG = "StationsMapViewModel"

        /**
         * Appends the fixed query parts, then each extra param as key=value, or as the bare key
         * when its value is null; values are appended unchanged. For example, params {a: 1, b:
         * null} end the URL with &a=1&b.
         */
        fun buildStationListUrl(lat: Double, lon: Double): String {
            val baseUrl = RequestUrlConfig.baseUrl
            val cid = RequestUrlConfig.cid
            val params = RequestUrlConfig.params
            val builder = StringBuilder(baseUrl)
            builder.append("?request=station_list")
            builder.append("&lat=" + CoordinateFormat.formatCoordinate(lat))
            builder.append("&lon=" + CoordinateFormat.formatCoordinate(lon))
            builder.append("&output=json&format=2")
            builder.append("&cid=" + cid)
            for (key in params.keys()) {
                val value = params.get(key)
                if (value != null) {
                    builder.append("&")
                    builder.append(key)
                    builder.append("=")
                    builder.append(value)
                } else {
                    builder.append("&")
                    builder.append(key)
                }
            }
            return builder.toString()
        }

        fun createArgs(lat: Double, lon: Double, cityResolvedId: String): LocationArgs = createLocationArgs(lat, lon, cityResolvedId)

        /**
         * Uses the same keys that the lat, long and locationId getters read back.
         */
        fun createLocationArgs(lat: Double, lon: Double, cityResolvedId: String): LocationArgs {
            val args = LocationArgs()
            args.putDouble("extra_lat", lat)
            args.putDouble("extra_long", lon)
            args.putString("location_id", cityResolvedId)
            return args
        }

        /**
         * Missing text fields become empty strings, and a missing provider becomes metar. Stations
         * of type pws or madis are created with selected set to false. The label is always the
         * normalized id, while setStationId is applied only when the normalized name differs from
         * it.
         */
        fun parseStation(node: JsonObject): StationItem {
            val id = JsonHelper.getString(node, "id") ?: ""
            val name = JsonHelper.getString(node, "name") ?: ""
            val type = JsonHelper.getString(node, "type") ?: ""
            val distance = JsonHelper.getFloat(node, "distance")
            val providerId = JsonHelper.getString(node, "provider") ?: "metar"
            val disabled = type == "pws" || type == "madis"
            val lat2 = JsonHelper.getDouble(node, "latitude")
            val lon2 = JsonHelper.getDouble(node, "longitude")
            val stationName = StationInfo.normalizeName(name)
            val item = StationItem(id, stationName, providerId)
            val normalizedId = StationInfo.normalizeId(id)
            if (stationName != normalizedId) {
                item.setStationId(normalizedId)
            }
            item.label = normalizedId
            item.selected = !disabled
            item.distance = distance
            item.latitude = lat2
            item.longitude = lon2
            return item
        }
    }
}

fun StationsMapViewModel.getWeatherState(): ResultValue<LoadResult<WeatherInfo>?> = weatherState

/** The stations map's view model, by the name the current-weather settings use. */
typealias StationMapViewModel = StationsMapViewModel
