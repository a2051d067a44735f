package app.weather

import cache.WeatherCacheRecord
import weather.cache.WeatherCacheRecordLoadTask
import cache.WeatherStorage
import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.location.LocationId
import app.location.LocationIds
import app.location.LocationInfo
import app.core.AppContext
import app.core.DebugFlags
import app.logging.AppLogger
import app.core.LocationIdResolver
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue
import rs.core.file.AppDirs
import rs.core.logInfo
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WeatherTaskEvent
import time.TimeUtil
import text.util.CacheBuster
import util.GeoUtils
import util.UrlUtils
import jsonutil.JsonObjects

object WeatherManager {
    @JvmField
    var debugLogging: Boolean = false

    @JvmField
    val locationEvents = LocationEvents()
    var weatherTaskEvents = ObservableValue<WeatherTaskEvent>()
        private set
    @JvmField
    var cacheUpdateEvents = ObservableValue()

    /** The cache's stored providers changed (cacheUpdateEvents). */
    val onChange: ObservableValue<Any?>
        get() = cacheUpdateEvents
    @JvmField
    var weatherFinishEvents = ObservableValue()
    private val loadingTasks = ArrayList<WeatherLoadTask>()
    private val weatherDir = AppDirs.getRootPath() + "/weather";
    private val weatherStorage = WeatherStorage(weatherDir)
    private var changePending = false;

    private val locationChangeListener = object : EventListener<LocationEvents> {

        override fun onEvent(value: LocationEvents) {
            getWeatherStorage().onLocationsChange()
            markChanged()
            flushPendingChanges()
        }
    }

    private var defaultProviderId = "nws"
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    var firstHomeProviders: FirstHomeProviders? = null
        private set
    @JvmField
    var fallbackEnabled: Boolean = false
    class WeatherRequestRecord {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }

    private val recentRequests = ArrayList<WeatherRequestRecord>()
    private val responseCache = DiskTask()
    private var insideRadius: Long = 30000L

    @get:JvmName("alertInfosValue")
    var alertInfos: AlertInfos
        private set

    fun getAlertInfos(): AlertInfos = alertInfos

    init {
        alertInfos = AlertInfos()
        locationEvents.getOnChange().addListener(locationChangeListener)
        alertInfos.alertInfosEvents.add(this::onAlertInfosChange)
    }

    @JvmField
    val currentProviderIds = arrayOf("metar", "rallelix-nowcasting", "rallelix", "yrno", "owm")

    @JvmField
    val forecastProviderIds = arrayOf("yrno", "rallelix", "owm")

    @JvmField
    val alternativeProviderIds = arrayOf("yrno", "rallelix", "owm")

    @JvmStatic
    fun hasPendingTask(abstractId: String, requestId: String, extrasId: String?, isLandscapeTask: Boolean): Boolean {
        AppContext.getMainThread().assertCurrent()
        return findLoadTask(abstractId, requestId, extrasId, isLandscapeTask) != null
    }

    private fun onAlertInfosChange() {
        markChanged()
        flushPendingChanges()
    }

    @JvmStatic
    fun resolveProviderId(requestId: String): String {
        // First-home providers are only consulted when fallback is enabled; otherwise the
        // per-request default applies.
        if (fallbackEnabled && firstHomeProviders != null) {
            val providerId = firstHomeProviders!!.getProviderId(requestId)
            if (providerId != null) return providerId
        }

        return getDefaultProviderForRequest(requestId)
    }

    fun getDefaultProviderForRequest(requestId: String): String {
        if (requestId == "current") {
            return "metar"
        }
        return "yrno"
    }

    @JvmStatic
    fun resolveProviderId(locationId: String?, requestId: String): String = resolveLocationProviderId(locationId, requestId)

    @JvmStatic
    fun resolveProviderIdOrDefault(requestId: String): String {
        AppContext.getMainThread().assertCurrent()

        val providerId = getStoredProviderId(requestId)
        return providerId ?: resolveProviderId(requestId)
    }

    @JvmStatic
    fun setProviderId(requestId: String, inputId: String?) {
        require(inputId != "") { "id cannot be an empty String" }
        // The empty-string check here cannot match because of the require above; "default" maps to
        // null, meaning no stored choice, so resolution falls through to the fallback providers.
        val providerId = if (inputId == "default" || inputId == "") null else inputId
        AppContext.getMainThread().assertCurrent()
        if (requestId == "current") {
            // Returning early when nothing changed avoids marking a change and dispatching
            // cacheUpdateEvents.
            if (currentProviderId == providerId) return
            currentProviderId = providerId
        } else if (requestId == "forecast") {
            if (forecastProviderId == providerId) return
            forecastProviderId = providerId
        } else throw IllegalArgumentException("Unexpected requestId=" + requestId)
        markChanged()
        flushPendingChanges()
    }

    private fun validateResponse(response: WeatherResponse): Boolean {
        if (response.isSuccess()) {
            val json = JsonObjects.asJsonObject(checkNotNull(response.getJson()))
            val weather = JsonHelper.getJsonObject(json, "weather")
            if (weather == null) {
                AppLogger.setCustomKey("json", json.toString())
                AppLogger.setString("response.data", response.text)
                AppLogger.setString("url", response.url)
                val error = IllegalStateException("weather is null")
                // In debug builds a missing "weather" object throws at once; otherwise it is
                // recorded and the response is rejected.
                if (DebugFlags.enabled) {
                    throw error
                }
                else {
                    AppLogger.recordException(error)
                    return false
                }
            }
            // The cloud and intensity value checks run only in debug builds and throw on any value
            // outside the known set.
            if (DebugFlags.enabled) {
                val url = response.getUrl()
                if ("forecast" == response.getRequest().getRequestId()) {
                    val intervals = JsonHelper.getJsonArray(JsonHelper.getJsonObject(weather, "intervals"), "interval")
                    if (intervals != null) {
                        var i = 0
                        val n = intervals.size
                        while (i < n) {
                            val interval = intervals.get(i) as JsonObject
                            val cloudsValue = JsonHelper.getString(JsonHelper.getJsonObject(interval, "sky/clouds"), "value")
                            if (cloudsValue != null && cloudsValue != "clear" && cloudsValue != "fair" && cloudsValue != "partlyCloudy" && cloudsValue != "mostlyCloudy" && cloudsValue != "overcast")
                                throw RuntimeException("unexpected cloud value, value=\"" + cloudsValue + "\"\nurl=" + url)
                            val precipitation = JsonHelper.getJsonObject(interval, "sky/precipitation")
                            if (precipitation != null) {
                                val intensityValue = JsonHelper.getString(precipitation, "intensity")
                                if (intensityValue != null && intensityValue != "unknown" && intensityValue != "heavy" && intensityValue != "regular" && intensityValue != "light")
                                    throw RuntimeException("unexpected intensity value, value=\"" + intensityValue + "\"\nurl=" + url)
                            }
                            ++i
                        }
                    }
                }
            }
        }
        return true
    }

    private fun loadWeatherForLocationIndex(requestId: String, index: Int, callback: (WeatherCacheRecord?) -> Unit) {
        AppContext.getMainThread().assertCurrent()
        val locationIds = LocationIdResolver.getLocationManager().getGeoLocationHistory().getIds()
        // Index -1 means the history has been walked past its oldest entry; the callback gets null
        // so the chain of lookups ends.
        if (index == -1) {
            callback.invoke(null)
            return
        }
        val locationId = locationIds[index]
        val info = LocationId.findInfo(locationId)
        if (info == null) {
            callback.invoke(null)
            return
        }
        logInfo("take oldLocationId=" + locationId + ", " + info.getName() + " for index=" + index + ", requestId=" + requestId)
        val requestId_ = createRequest(locationId, requestId)
        val cacheLoadTask = WeatherCacheRecordLoadTask(requestId_)
        cacheLoadTask.onFinishCallback = CacheLoadCallback(cacheLoadTask, info, callback, requestId, index)
        cacheLoadTask.start()
    }

    @JvmStatic
    fun getWeatherStorage(): WeatherStorage {
        AppContext.getMainThread().assertCurrent()
        return weatherStorage
    }

    @JvmStatic
    fun getStoredProviderId(requestId: String): String? {
        AppContext.getMainThread().assertCurrent()
        if (requestId == "current") {
            return this.currentProviderId
        }
        if (requestId == "forecast") {
            return this.forecastProviderId
        }
        if (requestId == "nowcasting") {
            return "rallelix-nowcasting"
        }
        throw IllegalArgumentException("Unexpected requestId=" + requestId)
    }

    fun hasProviderFor(requestId: String): Boolean {
        val providerId = getStoredProviderId(requestId)
        if (providerId == null && this.fallbackEnabled && this.firstHomeProviders != null) {
            return this.firstHomeProviders!!.getProviderId(requestId) != null
        }
        return providerId != null
    }

    fun loadState(json: JsonObject?) {
        currentProviderId = JsonHelper.getString(json, "currentProviderId")
        // An empty stored string is read back as null so it means "no choice" in the same way as a
        // missing key.
        if (currentProviderId == "") currentProviderId = null
        forecastProviderId = JsonHelper.getString(json, "forecastProviderId")
        if (forecastProviderId == "") forecastProviderId = null
        firstHomeProviders = FirstHomeProviders.fromJson(this, JsonHelper.getJsonObject(json, "firstHomeProviders"))
        alertInfos.readJson(json)
    }

    fun getProviderIdForLocation(locationId: String?, requestId: String): String {
        AppContext.getMainThread().assertCurrent()
        val id = checkNotNull(LocationIdResolver.getLocationManager().resolveInfoId(locationId))
        val info = LocationId.findInfo(id) ?: throw IllegalStateException(id + " not found in LocationInfoCache")
        return info.getWeatherSettings().getProviderId(requestId) ?: resolveProviderIdOrDefault(requestId)
    }

    fun resolveLocationProviderId(locationId: String?, requestId: String): String {
        AppContext.getMainThread().assertCurrent()
        val id = checkNotNull(LocationIdResolver.getLocationManager().resolveId(locationId))
        val info = LocationId.findInfo(id)
        // Lookup order: the location's own request provider, then the global stored choice, then
        // the location's weather settings, then the NWS default for forecasts in an NWS region,
        // then the global resolution.
        var providerId = getLocationRequestProviderId(locationId, requestId)
        if (providerId == null) providerId = getStoredProviderId(requestId)
        if (providerId == null) providerId = info?.getWeatherSettings()?.getProviderId(requestId)
        val isCurrentLocation = info?.isNwsRegion() == true
        if (providerId == null && requestId == "forecast" && isCurrentLocation) {
            providerId = getDefaultProviderId()
        }
        if (providerId == null) {
            providerId = resolveProviderIdOrDefault(requestId)
        }
        if (requestId == "forecast") {
            // "nws" is only kept for forecasts in an NWS region; elsewhere the forecast falls back
            // to "yrno".
            if (providerId == "nws" && !isCurrentLocation)
                providerId = "yrno"
        }
        return providerId
    }

    @JvmStatic
    fun getProviderName(id: String): String? {
        return providerNames.get(id)
    }

    @JvmStatic
    fun resolveProviderName(requestId: String, providerId: String?): String? {
        if (providerId != null) {
            val name = getProviderName(providerId)
            if (name != null) return name
        }
        return getProviderName(getDefaultProviderForRequest(requestId))
    }

    @JvmStatic
    fun getProviderShortName(id: String): String? {
        return providerShortNames.get(id) ?: getProviderName(id)
    }

    fun loadCachedRecord(requestId: String, callback: (WeatherCacheRecord?) -> Unit) = loadWeatherForRequest(requestId, callback)

    fun loadWeatherForRequest(requestId: String, callback: (WeatherCacheRecord?) -> Unit) {
        AppContext.getMainThread().assertCurrent()
        val locationIdResolver = LocationIdResolver.getLocationManager()
        if (!locationIdResolver.hasHome()) {
            callback.invoke(null)
            return
        }
        val oldGeoLocations = locationIdResolver.getGeoLocationHistory().getIds()
        // With no visited geo-locations, the resolved home's cached record is returned as is, with
        // no distance or freshness check.
        if (oldGeoLocations.size == 0) {
            val task = createRequest(locationIdResolver.getResolvedHomeId(), requestId)
            if (debugLogging) {
                logInfo("No geo-locations found, looking for resolved home weather, request...\n" + task)
            }
            val cacheLoadTask = WeatherCacheRecordLoadTask(task)
            cacheLoadTask.onFinishCallback = HomeLoadCallback(cacheLoadTask, callback)
            cacheLoadTask.start()
        } else {
            if (debugLogging) {
                val currId = locationIdResolver.getHome().getId()
                val homeId = locationIdResolver.getResolvedHomeId()
                val homeInfo = LocationId.getOrThrow(checkNotNull(locationIdResolver.homeId))
                val homeStr = homeInfo.getName()
                logInfo("Start searching for best weather in visited geo-locations, requestId=" + requestId + ", homeId=" + currId + "/" + homeId + " " + homeStr + "...")
            }
            // The search starts from the most recent entry (size - 1) and steps back one index at
            // a time through CacheLoadCallback.
            loadWeatherForLocationIndex(requestId, oldGeoLocations.size - 1) { record -> callback.invoke(record)}
        }
    }

    fun getLocationRequestProviderId(locationId: String?, requestId: String): String? {
        AppContext.getMainThread().assertCurrent()
        val id = LocationIdResolver.getLocationManager().resolveInfoId(locationId)
        val info = LocationId.findInfo(id)
        if (info == null) {
            return null
        }
        // For the home location with a station, the current-conditions provider comes straight
        // from the location, skipping the forecast "nws" rewrite below.
        if (locationId == "#home" && requestId == "current" && info.getStation() != null) {
            return info.getProviderId("current")
        }
        var providerId = info.getProviderId(requestId)
        if (providerId == null && hasProviderFor(requestId)) {
            providerId = resolveProviderIdOrDefault(requestId)
        }
        if (requestId == "forecast") {
            if (providerId == "nws" && !info.isNwsRegion())
                providerId = "yrno"
        }
        return providerId
    }

    fun onWeatherTaskFinish(e: TaskEvent) {
        AppContext.getMainThread().assertCurrent()
        val task = e.getTask() as WeatherLoadTask
        val pos = loadingTasks.indexOf(task)
        if (pos != -1) {
            loadingTasks.removeAt(pos)
        } else {
            severe("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        // The task is removed from loadingTasks before the cancel check, so cancelled tasks never
        // stay in the list, but their finish is not dispatched.
        if (task.isCancelled) return
        if (task.getError() != null) {
            logInfo("WeatherManager.onWeatherTaskFinish(), error...\n" + task.getError())
        }
        weatherFinishEvents.dispatch(e)
    }

    fun findLoadTask(abstractId: String, requestId: String, extrasId: String?, isLandscapeTask: Boolean): WeatherLoadTask? {
        // The abstract id, for example "#home", is resolved first because tasks store the resolved
        // location id.
        val id = LocationIdResolver.getLocationManager().resolveId(abstractId)
        AppContext.getMainThread().assertCurrent()
        var i = 0
        val n = loadingTasks.size
        while (i < n) {
            val task = loadingTasks[i]
            val p = task.getRequest()
            // A task matches only when location, request id, extras id and landscape flag are all
            // equal; a null extrasId matches only a task with a null extras id.
            if (p.getLocationId() == id
                    && p.getRequestId() == requestId
                    && extrasId == p.getExtrasId()
                    && task.isLandscapeTask() == isLandscapeTask) {
                return task
            }
            ++i
        }
        return null
    }

    /** The provider a request takes when none is chosen (getDefaultProviderForRequest). */
    fun getDefaultProviderId(requestId: String): String = getDefaultProviderForRequest(requestId)

    fun getDefaultRequestProvider(requestId: String): String = getDefaultProviderForRequest(requestId)

    /** The chosen provider's name, or the default one's (resolveProviderName). */
    fun getProviderDisplayName(requestId: String, providerId: String?): String? = resolveProviderName(requestId, providerId)

    /** The provider a request goes to: the stored one, else the default (resolveProviderIdOrDefault). */
    fun getProviderIdFor(requestId: String): String = resolveProviderIdOrDefault(requestId)

    /** The stored provider for a request, null for the default (getStoredProviderId). */
    fun getProviderId(requestId: String): String? = getStoredProviderId(requestId)

    /** The weather cache (weatherStorage). */
    fun getCache(): WeatherStorage = getWeatherStorage()

    /** The forecast providers offered for a location. */
    val bestMatchProviders: Array<String>
        get() = forecastProviderIds

    /** Every forecast provider, offered with the debug flag. */
    val defaultForecastProviders: Array<String>
        get() = alternativeProviderIds

    fun getDefaultProviderId(): String {
        AppContext.getMainThread().assertCurrent()
        return this.defaultProviderId
    }

    fun getInsideRadius(): Long {
        return insideRadius
    }

    fun setInsideRadius(radius: Long) {
        AppContext.getMainThread().assertCurrent()
        if (insideRadius == radius) return
        insideRadius = radius
    }

    fun getWeatherDir(): String {
        return weatherDir
    }

    fun clearResponseCache() {
        responseCache.clear()
    }


    private class CacheLoadCallback : Task2.Callback {
        val task: WeatherCacheRecordLoadTask
        val info: LocationInfo
        val callback: (WeatherCacheRecord?) -> Unit
        val requestId: String
        val index: Int

        constructor(cacheLoadTask: WeatherCacheRecordLoadTask, info: LocationInfo, callback: (WeatherCacheRecord?) -> Unit, requestId: String, index: Int) {
            this.task = cacheLoadTask
            this.info = info
            this.callback = callback
            this.requestId = requestId
            this.index = index
        }

        override fun onFinish(e: TaskEvent) {
            val record = task.getRecord()
            val oldCoord = info.getEarthPosition()
            val homeId = checkNotNull(LocationIdResolver.getLocationManager().getHome().getId())
            val home = LocationId.findInfo(homeId) ?: throw IllegalStateException(homeId + " not found in LocationInfoCache")
            val homeCoord = home.getEarthPosition()
            val distance = GeoUtils.distance(oldCoord.getLatitude(), oldCoord.getLongitude(), homeCoord.getLatitude(), homeCoord.getLongitude())
            // Distance is compared in the same unit as insideRadius; with the default of 30000, a
            // location 12 km away (12000) counts as inside, and one 45 km away does not.
            val isInside = distance < WeatherManager.getInsideRadius()
            val isUpdated = record?.isUpdated() == true
            val isWeatherLoaded = record?.isWeatherLoaded == true
            if (debugLogging) {
                logInfo("cacheLoadTask.onFinishCallback, " +
                        "old geo-location, " +
                        "name=" + info.getName() + ", " +
                        "id=" + info.getId() + ", " +
                        "distance=" + (distance / 1000f) + ", " +
                        "insideRadius=" + isInside + ", " +
                        "record=" + (if (record != null) "ok" else "na") + ", " +
                        "isExpired=" + (record?.isExpired() == true) + ", " +
                        "isUpdated=" + (if (record != null) isUpdated else "null") + ", " +
                        "isWeatherLoaded=" + (if (record != null) isWeatherLoaded else "null") + ", " +
                        "home name=" + home.getName())
            }
            if (isInside) {
                if (isWeatherLoaded && isUpdated) {
                    callback.invoke(record)
                    return
                }
                // try the previous visited location and pick the better record of the two
                WeatherManager.loadWeatherForLocationIndex(requestId, index - 1) { back -> chooseRecord(callback, record, back) }
                return
            }
            // A location outside the radius ends the search with null, even if older entries might
            // be closer.
            callback.invoke(null)
        }
    }

    private class HomeLoadCallback : Task2.Callback {
        val task: WeatherCacheRecordLoadTask
        val callback: (WeatherCacheRecord?) -> Unit

        constructor(cacheLoadTask: WeatherCacheRecordLoadTask, callback: (WeatherCacheRecord?) -> Unit) {
            this.task = cacheLoadTask
            this.callback = callback
        }

        override fun onFinish(e: TaskEvent) {
            val record = task.getRecord()
            if (debugLogging) {
                logInfo("resolved home, record...\n" + record)
            }
            callback.invoke(record)
        }
    }

    /**
     * Order of preference: an updated older record, then this record if not expired and with a
     * download time, then the older record on the same terms, then this record even if expired as
     * long as it has a download time, else null.
     */
    private fun chooseRecord(callback: (WeatherCacheRecord?) -> Unit, record: WeatherCacheRecord?, back: WeatherCacheRecord?) {
        if (back?.isUpdated() == true) {
            callback.invoke(back)
            return
        }
        if (record != null && !record.isExpired()) {
            if (record.getDownloadTime() != null) {
                callback.invoke(record)
                return
            }
            AppLogger.recordException(IllegalStateException("record.getDownloadTime() is null"))
        }
        if (back != null && !back.isExpired()) {
            if (back.getDownloadTime() != null) {
                callback.invoke(back)
                return
            }
            AppLogger.recordException(IllegalStateException("record.getDownloadTime() is null"))
        }

        if (record?.getDownloadTime() != null) {
            callback.invoke(record)
            return
        }

        callback.invoke(null)
    }

    fun saveState(parent: MutableMap<String, JsonElement>) {
        JsonHelper.setString(parent, "currentProviderId", currentProviderId)
        JsonHelper.setString(parent, "forecastProviderId", forecastProviderId)
        if (firstHomeProviders != null) {
            val map = LinkedHashMap<String, JsonElement>()
            // The map is attached before writeJson fills it; this relies on the JsonObject reading
            // from the same map instance rather than a copy.
            JsonHelper.setJsonObject(parent, "firstHomeProviders", JsonObject(map))
            firstHomeProviders!!.writeJson(map)
        }
        alertInfos.writeJson(parent)
    }

    private val providerNames: HashMap<String, String> by lazy { createProviderNames() }
    private val providerShortNames: HashMap<String, String> by lazy { createProviderShortNames() }

    private fun createProviderNames(): HashMap<String, String> {
        val result = HashMap<String, String>()
        result.put("metar", "METAR")
        result.put("yrno", "met.no")
        result.put("owm", "Open Weather Map")
        result.put("nws", "National Weather Service")
        result.put("rallelix", "Rallelix")
        result.put("rallelix-nowcasting", "Nowcasting")
        return result
    }

    private fun createProviderShortNames(): HashMap<String, String> {
        val result = HashMap<String, String>()
        result.put("owm", "OWM")
        result.put("nws", "NWS")
        return result
    }

    /**
     * Several markChanged calls between flushes produce a single cacheUpdateEvents dispatch, and a
     * flush with nothing marked dispatches nothing.
     */
    fun flushPendingChanges() {
        if (!this.changePending) return
        this.changePending = false
        WeatherManager.cacheUpdateEvents.dispatch(null)
    }

    fun createFirstHomeProviders(providerId: String?): FirstHomeProviders {
        firstHomeProviders = FirstHomeProviders(this, providerId)
        markChanged()
        return firstHomeProviders!!
    }

    fun createRequest(locationId: String?, requestId: String?, prefProviderId: String?): WeatherRequest =
        createDownloadTask(locationId, requestId, prefProviderId)

    fun createRequest(locationId: String?, requestId: String?): WeatherRequest {
        AppContext.getMainThread().assertCurrent()
        return createDownloadTask(locationId, requestId, null)
    }

    fun createDownloadTask(locationId: String?, requestId: String?): WeatherRequest = createDownloadTask(locationId, requestId, null)

    fun createDownloadRequest(locationId: String?, requestId: String?): WeatherRequest = createDownloadTask(locationId, requestId, null)

    fun createDownloadTask(locationId: String?, requestId: String?, prefProviderId: String?): WeatherRequest {
        AppContext.getMainThread().assertCurrent()
        requireNotNull(locationId) { "locationId is null" }
        // Normalizing first means an id that reduces to an empty string is rejected as well as a
        // literally empty one.
        require(LocationIds.normalize(locationId) != "") { "locationId is an empty string" }
        requireNotNull(requestId) { "requestId is null" }
        require(requestId == "current" || requestId == "forecast" || requestId == "nowcasting") { "Unexpected requestId=" + requestId }
        val resolvedId = checkNotNull(LocationIdResolver.getLocationManager().resolveId(locationId))
        val providerId = prefProviderId ?: getLocationRequestProviderId(locationId, requestId)
        val loadTask = WeatherRequest(locationId, requestId, providerId)
        // Only "current" requests get extras and a station id; the station id stays unset when the
        // location resolves to no info id.
        if (requestId == "current") {
            loadTask.extras = HashMap()
            val id = LocationIdResolver.getLocationManager().resolveInfoId(resolvedId)
            if (id != null) {
                val info = LocationId.findInfo(id) ?: throw IllegalStateException(id + " not found in LocationInfoCache")
                val placemark = info.getStation()
                loadTask.setStationId(placemark?.getId())
            }
        }
        return loadTask
    }


    fun markChanged() {
        changePending = true
    }

    fun addLoadTask(task: WeatherLoadTask) {
        AppContext.getMainThread().assertCurrent()
        loadingTasks.add(task)
        weatherTaskEvents.dispatch(WeatherTaskEvent(task))
    }

    fun onLoadTaskSuccess(task: WeatherResponse) {
        logDuplicateRequest(task.getUrl())
    }

    fun onLoadResult(task: WeatherResponse) {
        if (task.isCancelled()) return
        // A response that fails validation is neither stored nor recorded in recentRequests.
        if (!validateResponse(task)) return
        getWeatherStorage().storeResponse(task)
        val url = task.getUrl()
        val citem = UrlUtils.getParameter(url, "citem")
        // The cache-busting part and the citem parameter are removed so that repeats of one
        // request compare equal.
        val canonicalUrl = CacheBuster.removeParameter(CacheBuster.strip(url), "citem")
        if (task.isSuccess()) {
            val requestRecord = WeatherRequestRecord()
            requestRecord.timestamp = TimeUtil.getGmtNow()
            requestRecord.url = canonicalUrl
            requestRecord.citem = citem
            recentRequests.add(requestRecord)
        } else if (task.getError() != null) {
            val it = recentRequests.iterator()
            while (it.hasNext()) {
                val item = it.next()
                if (canonicalUrl == item.url) {
                    it.remove()
                }
            }
        }
    }

    private fun logDuplicateRequest(url: String) {
        val citem = UrlUtils.getParameter(url, "citem")
        val canonicalUrl = CacheBuster.removeParameter(CacheBuster.strip(url), "citem")
        val curr = TimeUtil.getGmtNow()
        val it = recentRequests.iterator()
        while (it.hasNext()) {
            val item = it.next()
            val delta = curr - item.timestamp
            // Entries older than one minute (60000 ms) are dropped during the scan, which keeps
            // recentRequests short.
            if (delta > 60 * 1000L) {
                it.remove()
                continue
            }
            // URLs containing "manual" are exempt, so repeated manual refreshes are not reported.
            if (canonicalUrl == item.url && canonicalUrl.indexOf("manual") == -1) {
                AppLogger.setCustomKey("prev.timestamp", TimeUtil.formatGmt(item.timestamp))
                AppLogger.setCustomKey("prev.url", item.url)
                AppLogger.setCustomKey("prev.citem", item.citem)
                AppLogger.setCustomKey("url", canonicalUrl)
                AppLogger.setCustomKey("citem", citem)
                AppLogger.setCustomKey("gmtNow", TimeUtil.formatGmt(curr))
                AppLogger.recordException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
            }
        }
    }
}

/**
 * The weather cache (getWeatherStorage).
 */
val WeatherManager.weatherStorage: WeatherStorage
    get() = getWeatherStorage()
