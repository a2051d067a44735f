/*
 * Keeps one location's weather data fresh by deciding, on the app thread, when to download it
 * again. setRunning and setRequest2 post work to that thread. validate2 subscribes to timer,
 * connectivity, screen-on and internet-lock events, and each event calls validateAndFetch.
 * validateAndFetch either joins a matching in-flight load task or loads the cached record. The
 * cached record, or a transient one from WeatherManager, is turned into a next-download time: the
 * code either downloads at once through sendRequest2 or arms the timer. When a download finishes,
 * its listener updates the retry state and validates again.
 */
package app.forecast

import app.location.LocationController
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import app.weather.WeatherRequest
import app.core.AppContext
import app.core.DebugFlags
import cache.WeatherCacheRecord
import weather.cache.WeatherCacheRecordLoadTask
import device.ConnectivityMonitor
import kotlin.math.max
import app.logging.AppLogger
import network.InternetAccess
import network.NetworkState
import rs.core.event.EventListener
import rs.core.log as logLine
import rs.core.task.Task2
import rs.core.task.TaskEvent
import t5.Timer as RsTimer
import time.TimeUtil
import time.TimeUtil as Settings
import app.location.locationManager

/**
 * The location supplies the thread controller used by dispose, plus the client item, location
 * token, home flag and location manager that each request and load uses.
 */
class WeatherUpdater (private val location: LocationController) {

    /**
     * Set only through setRequest2; until then validateAndFetch returns early and provider is
     * null.
     */
    lateinit private var request: WeatherRequest

    /**
     * The JVM setter name is changed so that the generated setter does not clash with the explicit
     * setName(String?) below.
     */
    @set:JvmName("nameValue")
    var name: String? = null

    fun setName(value: String?) {
        name = value
    }

    /**
     * Non-null while a download is outstanding; validateAndFetch does nothing while it is set, so
     * the finish listener drives the next step.
     */
    private var weatherLoadTask: WeatherLoadTask? = null

    private val worker = location.threadController
    private var timerEnabled = true
    /**
     * Created on first use; each schedule stops it, then calls restartIn(delay) and start.
     */
    private val timer by lazy { RsTimer(1000L, 1) }
    private var running = false
    /**
     * Must be set on the app thread. When enabled, "noConnection" errors neither count as retries
     * nor trigger an immediate revalidation.
     */
    var backgroundUpdatesEnabled = true
        set(value) {
            AppContext.threadController().checkThread()
            if (field == value)
                return
            field = value
            // Disabling pins connected to true; enabling snapshots the real state so the next
            // connectivity event is compared against it.
            connected = if (value) NetworkState.isConnected() else true
        }

    /**
     * Copied into each request before it is sent; false also makes the cache-load result go
     * straight to processCacheRecord.
     */
    @JvmField
    var useCache = false
    /**
     * Last seen connection state, used by the connectivity listener to ignore events that change
     * nothing.
     */
    private var connected = false
    /**
     * Set at once by dispose, so posted setRunning work and late cache-load callbacks become
     * no-ops.
     */
    private var disposed = false
    private var requestCounter = 0L
    /**
     * The loop detector starts at 50 and counts down once per validateAndFetch call inside a 5
     * second window that begins at infiniteLoopCheckStart.
     */
    private var infiniteLoopCounter = 50
    private var infiniteLoopCheckStart = 0L
    /**
     * Timestamped log lines from the current loop-detection window; they are reported if the
     * detector trips.
     */
    private var loopLog = ""
    /**
     * retryCount counts consecutive failures from the same error source and indexes the delay
     * table; lastErrorSource is -1 after a success.
     */
    private var retryCount = 0
    private var lastErrorSource = -1
    /**
     * Delays in seconds, indexed by retryCount, used when the cached record carries an error.
     */
    private var intervals = DEFAULT_INTERVALS
    private val startTime = AppContext.now()

    /**
     * Fires once per download task; the task is detached and cleared so validateAndFetch can
     * proceed again.
     */
    private val weatherTaskListener = object : EventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            AppContext.threadController().checkThread()
            if (debug)
                log("WeatherUpdater.onWeatherTaskFinish(), name=${name}, request...\n$request")
            val task = e.task as WeatherLoadTask
            task.onFinishSignal.removeListener(this)
            weatherLoadTask = null

            // A cancelled task changes no retry state and simply revalidates.
            if (task.isCancelled) {
                if (debug)
                    log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                validateAndFetch()
                return
            }

            var errorId: String? = null
            val error = task.error
            if (error != null) {
                errorId = error.errorId
                log("errorId=$errorId")
            }
            val errorSource = errorIdToSource(errorId)
            // Example: two UnknownHostException failures in a row give retryCount 1, then 2; a
            // following generic error (source 0) resets it and then makes it 1; any success makes
            // it 0.
            if (errorSource == -1 || (errorSource == 2 && backgroundUpdatesEnabled)) {
                retryCount = 0
            } else {
                if (lastErrorSource != errorSource)
                    retryCount = 0
                retryCount++
            }
            lastErrorSource = errorSource

            // On "noConnection" no revalidation happens here; the next attempt waits for a
            // connectivity, screen-on, lock or timer event.
            if (errorSource != 2) {
                if (debug)
                    if (errorSource != -1)
                        log("WeatherUpdater.onWeatherTaskFinish(), errorSource=${errorSource}")
                validateAndFetch()
            }
        }
    }

    /**
     * Maps an error id to a source: -1 for no error, 1 for unknown host, 2 for no connection, 0
     * for anything else.
     */
    private fun errorIdToSource(errorId: String?): Int {
        if (errorId == null)
            return -1
        if (errorId == "java.net.UnknownHostException")
            return 1
        if (errorId == "noConnection")
            return 2
        return 0
    }

    private val timerListener = object : EventListener<RsTimer> {
        override fun onEvent(e: RsTimer) {
            if (debug)
                log("WeatherUpdater.tick(), name=${name}")
            AppContext.threadController().checkThread()
            validateAndFetch()
        }
    }

    private val screenOnListener = fun() {
        if (debug)
            log("WeatherUpdater, onScreenOn()")
        validateAndFetch()
    }

    /**
     * With background updates off, every event resets retries and revalidates. With them on, only
     * a change in connection state counts, and a reconnect restarts the backoff from its first
     * delay.
     */
    private val connectivityListener = fun () {
        if (!backgroundUpdatesEnabled) {
            retryCount = 0
            if (debug)
                log("WeatherUpdater.onConnectivityAction(), not supported")
            validateAndFetch()
            return
        }
        if (connected == NetworkState.isConnected())
            return

            connected = NetworkState.isConnected()

            if (connected)
                retryCount = 0

            log("WeatherUpdater.onConnectivityAction(), end")
        validateAndFetch()
    }

    /**
     * Revalidates whenever the internet-access lock changes, because validateAndFetch returns
     * early while access is blocked.
     */
    private val internetAccessLockListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            validateAndFetch()
        }
    }

    /**
     * Besides the normal log, appends the line to loopLog with the time and milliseconds; the
     * milliseconds are not padded, so 5 ms appears as ".5".
     */
    private fun log(s: String) {
        logLine(s)
        val gms = Settings.nowMillis()
        loopLog = loopLog + Settings.formatTime(gms) + "." + (gms % 1000).toString() + " " + s + "\n"
    }

    /**
     * Writes useCache and the client item into the shared request and builds a task from it. The
     * listener is registered before start so the finish is never missed, and weatherLoadTask is
     * set so that later validations wait.
     */
    private fun sendRequest2() {
        AppContext.threadController().checkThread()
        if (debug)
            log("WeatherUpdater.sendRequest(), name=${name}, request...\n$request, retryCount=$retryCount")
		requestCounter++
        request.useCache = useCache
        request.clientItem = location.clientItem
        val task = WeatherLoadTask(request)
        task.setLocationToken(location.locationNotifier.value)
        task.name = "${task.name}, from WeatherUpdater.sendRequest()"
        weatherLoadTask = task
        task.onFinishSignal.addListener(weatherTaskListener)
        task.start()
    }

    /**
     * The state change runs later on the app thread and is dropped if the updater was disposed by
     * then.
     */
    fun setRunning(b: Boolean) {
        AppContext.threadController().post { if (!disposed) validate2(b) }
    }

    /**
     * Does nothing if the state is unchanged. Starting attaches the timer listener and event
     * subscriptions, then validates. Stopping stops the timer and unsubscribes.
     */
    private fun validate2(b: Boolean) {
        AppContext.threadController().checkThread()
        if (debug)
            log("WeatherUpdater.validate(), run(), b=${b}, name=${name}")

        if (running == b)
            return
        running = b

        if (b && timerEnabled) {
            timer.tickSignal.addListener(timerListener)
        } else {
            timer.stop()
            if (timer.tickSignal.hasListener(timerListener))
                timer.tickSignal.removeListener(timerListener)
        }

        if (!b) {
            NetworkState.connectionSignal.remove(connectivityListener)
            ConnectivityMonitor.events().removeListener(screenOnListener)
            InternetAccess.lockEvents().removeListener(internetAccessLockListener)
            return
        }
        NetworkState.connectivityEvents().add(connectivityListener)
        ConnectivityMonitor.events().add(screenOnListener)
        // Snapshot for the connectivity listener; when background updates are off, the state is
        // treated as connected.
        connected = NetworkState.isConnected()
        if (!backgroundUpdatesEnabled)
            connected = true
        InternetAccess.lockEvents().addListener(internetAccessLockListener)
        validateAndFetch()
    }

    companion object {
        @JvmField
        var debug = false
        /**
         * Used instead of intervals when the cached error came from an unknown host, so DNS
         * failures retry quickly: 1 s first, 300 s at most.
         */
        private val RETRY_DELAYS_SEC = intArrayOf(1, 1, 5, 10, 20, 60, 300)
        private val DEFAULT_INTERVALS = intArrayOf(5, 10, 60, 5*60, 15 * 60, 30 * 60)
        @JvmField
        var FALLBACK_INTERVALS = intArrayOf(5*60, 10*60, 15*60, 30*60)
        @JvmField
        var BACKOFF_INTERVALS = intArrayOf(10*60, 20*60, 40*60)
    }

    /**
     * Runs on the app thread. When the location, provider or station changes, the retry and
     * loop-detection state restarts, so a new target does not inherit old backoff. The first call
     * resets nothing.
     */
    fun setRequest2(inputRequest: WeatherRequest) {
        AppContext.threadController().post {
            if (::request.isInitialized && (request.locationId() != inputRequest.locationId() ||
                    request.providerId() != inputRequest.providerId() ||
                    request.stationId() != inputRequest.stationId())) {
                retryCount = 0
                infiniteLoopCheckStart = AppContext.now()
                infiniteLoopCounter = 50
                if (debug)
                    log("setRequest(), inifiniteLoopCheckStart=" + Settings.formatDateTime(infiniteLoopCheckStart) + ", infiniteLoopCounter=" + infiniteLoopCounter);
            }
            request = inputRequest
            if (debug)
                log("WeatherUpdater.setRequest(), main thread, locationId=${inputRequest.locationId()}")

            validateAndFetch()
        }
    }

    /**
     * While busy (the app does something heavy), the updater stops; it runs again after.
     */
    fun setBusy(value: Boolean) {
        // Busy maps directly to not running.
        setRunning(!value)
    }

    /** The updater queues its own requests. */
    val requestQueue: WeatherUpdater
        get() = this

    /** The weather provider of the last request (null before the first). */
    val provider: String?
        get() = if (::request.isInitialized) request.providerId() else null

    /**
     * Must be called on the app thread; the new table applies from the next cached record that
     * carries an error.
     */
    fun setIntervals(intervals: IntArray) {
        AppContext.threadController().checkThread()
        this.intervals = intervals
    }

    /**
     * Central decision step, called by every event. It checks the loop guard and the
     * preconditions, then joins an in-flight task or loads the cache record asynchronously.
     */
    private fun validateAndFetch() {
        if (!running)
            return
        AppContext.threadController().checkThread()
        val gms = AppContext.now()
        // Counts calls within a 5 second window to detect a validate loop
        if ((gms - infiniteLoopCheckStart) > 5000 || (gms - infiniteLoopCheckStart) < 0) {
            if (debug)
                log("infiniteLoopCheckStart reset, name=${name}")
			infiniteLoopCheckStart = gms
            infiniteLoopCounter = 50
            loopLog = ""
        } else {
            infiniteLoopCounter--
            if (debug)
                log("c=${infiniteLoopCounter}, inifiniteLoopCheckStart=" + Settings.formatDateTime(infiniteLoopCheckStart) + ", ms=$gms")
            // At zero the diagnostics go to AppLogger, and only debug builds throw; the counter
            // then goes below zero, so this fires once per window.
            if (infiniteLoopCounter == 0) {
                AppLogger.putString("name", name)
                AppLogger.putString("request", request.toString())
                AppLogger.putString("inifiniteLoopCheckStart", Settings.formatDateTime(infiniteLoopCheckStart))
                AppLogger.putLong("ms", gms)
                var loopLog1 = loopLog
                // Keeps the last 1018 characters behind a "[cut]" marker; for a 1500-character
                // log, start is 482.
                if (loopLog1.length > 1018) {
                    val start = max(0, loopLog1.length - 1018)
                    loopLog1 = "[cut]" + loopLog1.substring(start, start + 1018)
                }
                AppLogger.putString("loopLog", loopLog1)

                if (DebugFlags.isDebug) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }
        if (debug)
            log("WeatherUpdater.validate(), name=${name}, running=${running}, name=${name}, weatherLoadTask=${weatherLoadTask}")
        if (!running) {
            if (debug)
                log("skip a")
            return
        }

        if (InternetAccess.isBlocked()) {
            return
        }

        if (!::request.isInitialized) {
            return
        }
        if (debug)
            log("validate(), request...\n" + request)
        val locationId = request.locationId()

        // Stopping here means only the path chosen below re-arms the timer; while a task runs, its
        // finish listener takes over.
        timer.stop()

        if (weatherLoadTask != null) {
            if (debug)
                log("skip d")
            return
        }
        val providerId = request.providerName()
        // Joins an already running load for the same location, provider and location token instead
        // of starting a duplicate; a finished task found here fails the check and throws.
        var task = WeatherManager.findLoadTask(locationId, providerId, request.providerId(), location.locationNotifier.value)
        if (task != null) {
            check(!task.isFinished) { "Task is already finished" }
            // Guards against registering the same listener twice when the same task is found
            // again.
            if (!task.onFinishSignal.hasListener(weatherTaskListener))
                task.onFinishSignal.addListener(weatherTaskListener)
            weatherLoadTask = task
            if (debug)
                log("skip e")
            return
        }

        // Otherwise the cached record is loaded asynchronously and handled in
        // onCacheRecordLoadFinish.
        val task2 = WeatherCacheRecordLoadTask(request)
        task2.setLocationToken(location.locationNotifier.value)
        task2.setOnFinishCallbackFun(::onCacheRecordLoadFinish)
        task2.start()
    }

    /**
     * Computes the next download time from a cached record. A result of 0 means there is no usable
     * data, so it downloads at once; otherwise it downloads if the time is due or arms the timer.
     */
    private fun processCacheRecord(record: WeatherCacheRecord) {
        val gmtNow = Settings.nowGmt()
        if (debug)
            log("record.getDownloadTime()=" + record.downloadTime)
        request.setDownloadPending(false)
        // A record with no download time must not carry an error; if it does, the error is logged
        // and an exception thrown.
        if (record.downloadTime == null) {
            val error = record.error
            if (error != null) {
                AppLogger.putString("error", error.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }

        var downloadGmt = 0L
        var nextDownloadGmt = 0L
        var ageAwareMaxAge = 0

        if (record.downloadTime != null) {
            val ageSec = record.ageSec()

            val providerId = record.providerId()
            val stationId = record.stationId

            // Cached data from another provider or station is discarded by downloading again.
            if (providerId != request.providerKey() || stationId != request.stationId()) {
                if (debug) {
                    log("before sendRequest(), cacheProviderId=${providerId}, request.providerId=${request.providerId()}, cacheStationId=${stationId}, request.stationId=${request.stationId()}")
                }
                request.setDownloadPending(true)
                sendRequest2()
                return
            }
            downloadGmt = record.downloadGmt()
            // A download time of 0 is treated as just now.
            if (downloadGmt == 0L)
                downloadGmt = Settings.nowGmt()
            val error = record.error
            if (error != null) {
                val errorSource = errorIdToSource(error.errorId)
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                    lastErrorSource = errorSource
                }
                var intervals = intervals
                if (errorSource == 1)
                    intervals = RETRY_DELAYS_SEC
                // retryCount 0 and 1 both use the first entry, and the index is clamped to the
                // last entry. With DEFAULT_INTERVALS, retryCount 3 gives 60 s, and retryCount 10
                // gives 1800 s.
                if (retryCount == 0) {
                    ageAwareMaxAge = intervals[0]
                } else {
                    val index = retryCount  - 1
                    ageAwareMaxAge = intervals[( if (index <= intervals.size - 1) index else intervals.size - 1 )]
                }
                nextDownloadGmt = ageAwareMaxAge * 1000L + downloadGmt
            } else {
                val ms = gmtNow
                // A download time in the future is not trusted, so a fresh download is forced.
                if (downloadGmt > ms) {
                    request.setDownloadPending(true)
                    sendRequest2()
                    return
                }
                // Fresh data is due again after its age limit; for example, a record downloaded at
                // T with ageSec 600 is next due at T + 600000 ms.
                nextDownloadGmt = ageSec * 1000L + downloadGmt
            }
        }

        if (nextDownloadGmt == 0L) {
            if (debug)
                log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest2()
            return
        }

        val delay = nextDownloadGmt - gmtNow

        if (debug) {
            log("WeatherUpdater.validate(), name=${name}, delay=" + (delay / 1000 / 60).toString() + " min" + ", delay=" + delay + ", nextDownloadGmt=" + TimeUtil.formatGmt(nextDownloadGmt) + ", gmt=" + TimeUtil.formatGmt(TimeUtil.getGmtNow()) + ", downloadTime=" + TimeUtil.formatGmt(downloadGmt) + ", downloadTimeText=" + record.getDownloadTime() + ", httpCacheAgeSec=0")
        }

        // Due or overdue data is downloaded now; otherwise the timer waits for the delay.
        if (delay <= 0) {
            if (debug)
                log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
            request.setDownloadPending(true)
            sendRequest2()
            return
        }

        if (timerEnabled) {
            timer.restartIn(delay)
            timer.start()
        }
    }

    /**
     * Must be called on the location's thread. The flag is set at once, while the teardown is
     * queued on the app thread; any in-flight task is detached, not cancelled.
     */
    fun dispose() {
        worker.checkThread()
        disposed = true
        AppContext.threadController().postLast {
            validate2(false)
            val task = weatherLoadTask
            if (task != null) {
                task.onFinishSignal.removeListener(weatherTaskListener)
                weatherLoadTask = null
            }
        }
        if (debug)
            log("WeatherUpdater.dispose(), name=${name}")
    }

    /**
     * Prefers an updated transient record over the cached one. An updated record, or one still
     * within the request's downloadDelay, only re-arms the timer; anything else goes through
     * processCacheRecord.
     */
    private fun onBestWeatherRecordReady(record: WeatherCacheRecord?, transientRecord: WeatherCacheRecord?) {
        if (!running) return
        val bestWeatherRecord = if (transientRecord != null && transientRecord.isUpdated()) transientRecord else record
        if (bestWeatherRecord == null) {
            log("WeatherUpdater, best-record is null")
            sendRequest2()
            return
        }

        val nowGmtLong = Settings.nowGmt()
        if (debug) {
            log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=${bestWeatherRecord}")
        }
        val downloadGmtLong = bestWeatherRecord.downloadGmt()
        val ageAwareMaxAgeInt = bestWeatherRecord.ageSec()*1000L
        var nextDownloadGmtLong = downloadGmtLong + ageAwareMaxAgeInt
        var updated = bestWeatherRecord.isUpdated()

        if (debug)
            log("updated=${updated}, downloadDelay=${request.downloadDelay}")

        if (!updated) {
            // Example: with a downloadDelay of 120000 ms and a download 30 s ago, the next time is
            // the download time plus 120 s; now is earlier, so the code defers for 90 s.
            if (request.downloadDelay != 0L && !Settings.isUnset(downloadGmtLong)) {
                nextDownloadGmtLong = downloadGmtLong + request.downloadDelay
                if (nowGmtLong < nextDownloadGmtLong) {
                    log("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true
                }
            }
        }

        if (updated) {
            // Deferring needs a real download time; a value of 0 throws.
            check(downloadGmtLong != 0L) { "downloadGmt is NaN" }
            var delay = nextDownloadGmtLong - nowGmtLong
            log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + (delay / 1000L).toString() + " sec, bestWeatherRecord.locationId=" + bestWeatherRecord.locationId())
            if (debug) {
                // Only with debug on is a negative delay reported and replaced by five minutes.
                if (delay < 0) {
                    AppLogger.putLong("delay", delay)
                    AppLogger.putString("gmtNow", Settings.formatDateTime(nowGmtLong))
                    AppLogger.putString("downloadGmt", Settings.formatDateTime(downloadGmtLong))
                    AppLogger.putString("nextDownloadGmt", Settings.formatDateTime(nextDownloadGmtLong))
                    AppLogger.putLong("bestWeatherRecord.getExpireAgeSec()", bestWeatherRecord.expireAgeSec)
                    AppLogger.logException(IllegalStateException("WeatherUpdater, delay < 0"))
                    delay = 5 * 60 * 1000L
                }
            }
            if (timerEnabled) {
                timer.restartIn(delay)
                timer.start()
            }
            return
        }

        processCacheRecord(bestWeatherRecord)
    }

    /**
     * Ignored once stopped or disposed. For a location that is not home, or when caching is off,
     * the loaded record is used directly, and a missing record forces a download.
     */
    private fun onCacheRecordLoadFinish(event: TaskEvent) {
        if (!running || disposed) return
        val record = (event.task as WeatherCacheRecordLoadTask).record

        if (debug) {
            val providerId1 = record?.providerId()
            val providerId2 = request.providerId()
            log("WeatherUpdater.OnCacheRecordReady(), record.providerId=${providerId1}, request.providerId=${providerId2}")
        }

        if (!location.isHome || !useCache) {
            if (record == null) {
                sendRequest2()
                return
            }
            processCacheRecord(record)
            return
        }
        val locationManager = location.locationManager
        val providerName = request.providerName()
        if (debug) {
            log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
        }

        // For the home location with caching on, WeatherManager is asked for a transient record
        // before the best one is chosen.
        WeatherManager.loadWeatherForRequest(providerName) {
            onBestWeatherRecordReady(record, it)
        }
    }
}
