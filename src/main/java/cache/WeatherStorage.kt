package cache

import app.json.JsonDiskLoadTask
import app.json.JsonDiskSaveTask
import app.weather.WeatherRequest
import app.weather.WeatherResponse
import time.TimeUtil
import weather.cache.WeatherCacheRecordLoadTask

/**
 * The weather cache: records kept in memory by key, each saved as a JSON file in dir after a
 * successful download. WeatherCacheRecordLoadTask reads a record from its file when memory has
 * none.
 */
class WeatherStorage(private val dir: String) {
    /**
     * A record of [locationId] for [requestId] changed.
     */
    class WeatherCacheChangeEvent(val locationId: String, val requestId: String)

    val onChange = rs.core.event.ObservableValue<WeatherCacheChangeEvent>()

    private val records = HashMap<String, WeatherCacheRecord>()
    private val loadingTasks = HashMap<String, JsonDiskLoadTask>()

    /** The disk loads running, by path. */
    fun loadingTasks(): MutableMap<String, JsonDiskLoadTask> = loadingTasks

    /**
     * The record in memory; with create, a new empty one when there is none.
     */
    fun findRecord(request: WeatherRequest, create: Boolean): WeatherCacheRecord? {
        val key = buildKey(request.locationId, request.type, request.providerId)
        val record = records[key]
        if (record != null || !create) return record
        return WeatherCacheRecordLoadTask.createRecord(request).also { records[key] = it }
    }

    fun putRecord(record: WeatherCacheRecord) {
        records[buildKey(record.locationId, record.requestId, record.providerId)] = record
        onChange.dispatch(WeatherCacheChangeEvent(record.locationId, record.requestId))
    }

    /**
     * Records the download: its time, and either its error or its weather, which is saved to disk.
     */
    fun storeResponse(response: WeatherResponse) {
        val request = response.request
        val record = checkNotNull(findRecord(request, true))
        record.downloadGmt = TimeUtil.getGmtNow()
        record.error = response.error
        val json = response.json
        if (!response.isSuccess || json == null) {
            onChange.dispatch(WeatherCacheChangeEvent(record.locationId, record.requestId))
            return
        }
        record.applyJson(json)
        record.stationId = request.stationId
        onChange.dispatch(WeatherCacheChangeEvent(record.locationId, record.requestId))
        val path = dir + "/" + buildKey(request.locationId, request.type, request.providerId)
        object : JsonDiskSaveTask(path, record.writeJson()) {}.start()
    }

    /**
     * The locations changed: the records in memory are dropped, and read back from disk when asked
     * for again.
     */
    fun onLocationsChange() {
        records.clear()
    }

    companion object {
        /** The record's name, also its file name. */
        fun buildKey(locationId: String, requestId: String, providerId: String?): String =
            (locationId + "_" + requestId + "_" + (providerId ?: "default")).replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json"
    }
}
