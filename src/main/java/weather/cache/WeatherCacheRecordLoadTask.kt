/*
 * Background task that produces a WeatherCacheRecord for one WeatherRequest. doStart tries a
 * geo-location lookup when geoLookup is set and the request is for a current location that has a
 * geo location, and otherwise, or when that lookup yields nothing, goes to weather storage.
 * Storage first checks records already held, then joins a disk load already pending for the same
 * file or starts and registers one. On finish, a record is built from the JSON, stored and
 * returned. The result is read through getRecord or record once the task finishes.
 */
package weather.cache

import app.core.LocationIdResolver
import app.json.JsonDiskLoadTask
import app.weather.WeatherManager
import app.weather.WeatherRequest
import rs.core.p
import rs.core.task.Task2
import app.core.AppContext
import cache.WeatherCacheRecord
import cache.WeatherStorage
import cache.WeatherStorage as WeatherCache

class WeatherCacheRecordLoadTask(private val request: WeatherRequest) : Task2() {

    var geoLookup: Boolean = false

    /**
     * The record is looked up for the landscape's weather.
     */
    var isLandscapeTask = false
    private var loadedRecord: WeatherCacheRecord? = null

    init {
        threadController = AppContext.threadController
        name = "WeatherLoadFromCacheTask, request=" + request.type
        label = "Updating weather"
    }

    fun getRecord(): WeatherCacheRecord? {
        // Null until one of the load paths sets it.
        return loadedRecord
    }

    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the getRecord
     * function.
     */
    @get:JvmName("recordValue")
    val record: WeatherCacheRecord?
        get() = getRecord()

    /** Sets isLandscapeTask. */
    fun setContext(value: Boolean) {
        isLandscapeTask = value
    }

    /** A background load (a widget's) is not the landscape's. */
    fun setBackground(value: Boolean) {
        isLandscapeTask = !value
    }

    /** Sets isLandscapeTask. */
    fun setLocationToken(value: Boolean) {
        isLandscapeTask = value
    }

    private fun onGeoRecordReceived(record: WeatherCacheRecord?) {
        // A cancelled task ignores the geo result; a null result falls back to storage.
        if (isCancelled) return
        if (record != null) {
            loadedRecord = record
            done()
            return
        }

        loadFromCache()
    }

    private fun loadFromCache() {
        val weatherCache = WeatherManager.getWeatherStorage()
        loadedRecord = weatherCache.findRecord(request, false)
        // A record already in storage finishes the task without touching disk.
        if (loadedRecord != null) {
            p("WeatherCacheRecordLoadTask.loadCacheRecord(), done() because have record, request=" + request)
            done()
            return
        }

        // The same location, type and provider always give the same path, so concurrent tasks for
        // one request share a single disk load.
        val key = WeatherCache.buildKey(request.locationId, request.type, request.providerId)
        val path = WeatherManager.getWeatherDir() + "/" + key

        // check if load task is pending
        val pendingTask: JsonDiskLoadTask? = weatherCache.loadingTasks()[path]
        p("WeatherCacheRecordLoadTask. Before JsonDiskLoadTask, path=" + path + ", havePending=" + (pendingTask != null))

        if (pendingTask != null) {
            // pending tasks will set cache record
            if (!pendingTask.isRunning()) throw IllegalStateException("Check failed.")
            pendingTask.onFinishSignal.listen {
                p("WeatherCacheRecordLoadTask pending task onFinish(), request=" + request + ", success=" + pendingTask.isSuccess)
                // Relies on the pending load having stored its record by the time this listener
                // runs; otherwise error throws IllegalStateException.
                loadedRecord = weatherCache.findRecord(request, false)
                    ?: error("Required value was null.")
                if (!isCancelled) done()
            }
        } else {
            // mark our task as pending
            val task = JsonDiskLoadTask(path)
            task.setRetryable(true)
            // Registered before starting so another task for the same path joins this load instead
            // of starting a second one.
            weatherCache.loadingTasks()[path] = task

            task.onFinishSignal.listen {
                // Removed first so later requests do not join a load that has already finished.
                weatherCache.loadingTasks().remove(path)
                p("WeatherCacheRecordLoadTask.loadTask.onFinish(), request=" + request + ", success=" + task.isSuccess)
                val json = task.json
                val record = createRecord(request)
                if (json != null) {
                    record.applyJson(json)
                } else {
                    // Missing JSON still yields an empty record that is stored, so later lookups
                    // find it instead of reading disk again.
                    p("WeatherCacheRecordLoadTask, json is null, request=" + request + ", empty record added")
                }

                weatherCache.putRecord(record)
                loadedRecord = record
                // A cancelled task still stores the record but does not call done.
                if (!isCancelled) done()
            }
            task.start()
        }
    }

    override fun doStart() {
        val locationManager = LocationIdResolver.session
        val isGeoLocation = request.isCurrentLocation && locationManager.hasGeoLocation()
        p("WeatherCacheRecordLoadTask.doStart(), doStart(), request=" + request + ", isGeoLocation=" + isGeoLocation)
        if (geoLookup && isGeoLocation) {
            p("WeatherCacheRecordLoadTask.doStart(), before findGeoTransientWeatherRecord()")
            WeatherManager.loadWeatherForRequest(request.type, {
                onGeoRecordReceived(it)
            })
        } else {
            loadFromCache()
        }
    }

    companion object RecordFactory {
        fun createRecord(request: WeatherRequest): WeatherCacheRecord {
            // "nowcasting" shares the forecast record class with "forecast"; any other type throws
            // IllegalArgumentException.
            return when (request.type) {
                "current" -> CurrentWeatherRecord(request.locationId, request.type, request.providerId)
                "forecast", "nowcasting" -> ForecastWeatherRecord(request.locationId, request.type, request.providerId)
                else -> throw IllegalArgumentException("Unknown request id " + request.type)
            }
        }
    }
}
