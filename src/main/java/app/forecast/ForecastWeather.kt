/*
 * Holds one location's forecast as a time-ordered list of weather intervals, rebuilt from cached
 * forecast and nowcast records and queried for times on the location's thread. Cache changes,
 * reloads and forced updates on the main thread replace a CacheRecordsTask. When that task
 * succeeds, it posts applyCacheRecords to the location thread, which clears all state, applies the
 * long-term record, merges nowcast intervals in front, builds the hour grid and fires
 * weatherEvents. Time lookups go through indexAt, which tries the 15-minute nowcast slots first
 * and then the hour grid. A one-shot timer marks the data expired a fixed time after updatedAt,
 * and stop detaches the timer, the queue and the manager listeners.
 */
package app.forecast

import app.core.AppContext
import app.core.DebugFlags
import weather.cache.ForecastWeatherRecord
import cache.WeatherStorage as WeatherCache
import cache.WeatherCacheRecord
import weather.cache.WeatherCacheRecordLoadTask
import interpolation.WeatherInterpolator
import kotlinx.serialization.json.JsonObject
import app.location.LocationController
import app.logging.AppLogger
import model.NowcastData
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.event.Signal
import rs.core.event.TargetEvent
import rs.core.p
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.WeatherTaskEvent
import rs.core.task.WeatherTaskEvent as NewTaskEvent
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import app.time.Settings
import util.TimeRange
import t5.Timer as UpdateTimer
import weather.WeatherInterval
import weather.WeatherIntervals
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import app.weather.WeatherRequest

class ForecastWeather(private val location: LocationController) {
    /**
     * Set by the refresh timer and cleared by scheduleRefresh; setExpired fires weatherEvents only
     * when the value changes.
     */
    private var expired = false
    /**
     * The records task whose result will be applied; replaceCurrentTask cancels the previous one
     * before putting a new one here.
     */
    private var currentTask: CacheRecordsTask? = null
    /**
     * Index in intervals of the last nowcast interval, or -1 when there is none; updateNowcast
     * starts the hour grid one past it so nowcast slots stay out of the grid.
     */
    private var nowcastIndex = 0

    var error: RsError? = null
    private var jsonData: JsonObject? = null
    private var modelName: String? = null

    private var stopped = false
    private var provider: String? = null
    private var nowcastProvider: String? = null
    var loadTime = 0L
    private var nowcastingRange: TimeRange? = null
    private var forecastRange: TimeRange? = null
    /**
     * Maps each whole hour, counted from the floored start of forecastRange, to an interval index;
     * an interval at index 3 that spans two hours fills two slots with 3.
     */
    private var hourGrid: MutableList<Long>? = null
    private var fullRange: TimeRange? = null
    /**
     * Base time of the long-term record, 0 when unknown; getDayCount then uses the end of
     * fullRange instead.
     */
    private var baseTime = 0L
    private var busy = false
    /**
     * Fires a change event after each rebuild, after readJson and whenever the expired flag
     * changes.
     */
    var weatherEvents = Signal()
    /**
     * Thread of the location; weather state is read and written on it, while requests and task
     * replacement run on the main thread.
     */
    private val threadChecker: ThreadController =
        location.threadController
    /**
     * Carries copies of forecast load task events for this location, see handleNewTask.
     */
    var taskEvents = ObservableValue<NewTaskEvent>()
    private var intervals: MutableList<WeatherInterval> = ArrayList()
    /**
     * Holds the pending request for this location; the main thread hands it new requests through
     * threadChecker.post.
     */
    private val requestQueue = WeatherUpdater(location)
    /**
     * Started by scheduleRefresh, which also sets its delay; each tick marks the data expired.
     */
    private val refreshTimer = UpdateTimer(1000L, 1)

    private val timerListener = EventListener<UpdateTimer> { _ -> setExpired(true) }
    private val interpolator = WeatherInterpolator()
    private var nowcastData: NowcastData? = null

    private val cacheListener = EventListener<WeatherCache.WeatherCacheChangeEvent> { event -> reloadIfNeeded(event) }

    private val taskListener = EventListener<Event> { event -> handleNewTask(event) }

    private val reloadListener = EventListener<Any?> { _ -> reload() }

    /**
     * The WeatherManager listeners are attached on the main thread, the same thread that handles
     * their events and that later removes them in dispose2.
     */
    init {
        p("ForecastWeather()")
        nowcastData = NowcastData()
        requestQueue.setName("forecast/" + location.clientKey)
        refreshTimer.onTick.addListener(timerListener)
        AppContext.mainThreadController().post {
            WeatherManager.weatherTaskEvents.addListener(taskListener)
            WeatherManager.getWeatherStorage().onChange.add(cacheListener)
            WeatherManager.cacheUpdateEvents.add(reloadListener)
        }
    }

    fun findIntervalIndex(f: Long): Int = getIndex(f)

    /**
     * Converts a time to an hour offset from the start of forecastRange, rounded down to a whole
     * hour, and looks that offset up in hourGrid. For example, a range starting at 10:30 counts
     * from 10:00, so 13:15 gives offset 3 and the result is hourGrid[3]. Returns -1 when the range
     * or grid is missing or the offset falls outside the grid.
     */
    private fun getIndex(f: Long): Int {
        val range = forecastRange ?: return -1
        val grid = hourGrid ?: return -1
        val floor = Math.floor((f - range.start / 3600000L * 3600000L) / 1000.0f / 60.0f / 60.0).toInt()
        if (floor < 0 || floor > grid.size - 1) {
            return -1
        }
        return grid[floor].toInt()
    }

    /**
     * Slots are 900000 ms long, so with a range starting at 12:00 the time 12:40 (2400000 ms
     * later) gives index 2. The range end is exclusive. The call throws when no nowcast range is
     * set, so callers check nowcastingRange first.
     */
    private fun getNowcastingIndex(j: Long): Int {
        val range = nowcastingRange ?: throw NullPointerException("range is null")
        val start = range.start
        val end = range.end
        if (j < start || j >= end) {
            return -1
        }
        return ((j - start) / 900000L).toInt()
    }

    private fun getBaseTime(): Long {
        threadChecker.checkThread()
        return baseTime
    }

    /**
     * Runs on the main thread for cache update events: re-reads the cached records, starts a
     * forecast load task and hands the default request to the queue on the location thread. Does
     * nothing while no location is selected.
     */
    private fun reload() {
        AppContext.mainThreadController().checkThread()
        if (location.selectedId != null) {
            replaceCurrentTask()
            startUpdate(false, -1L, false).start()
            val request = createDefaultRequest()
            threadChecker.post { requestQueue.setRequest2(request) }
        }
    }

    private fun replaceCurrentTask() {
        AppContext.mainThreadController().checkThread()
        val recordsTask = CacheRecordsTask(this)
        // Set before start so that a finishing task clears the field. A task that finishes after
        // being replaced leaves the field as it is.
        recordsTask.setOnFinishCallbackFun { if (currentTask === recordsTask) currentTask = null }
        currentTask?.cancel()
        currentTask = recordsTask
        recordsTask.start()
    }

    /**
     * Appends the interval index once per hour the interval covers; zero or negative hours add
     * nothing.
     */
    private fun fillHours(grid: MutableList<Long>, hours: Long, index: Long) {
        threadChecker.checkThread()
        var i = 0L
        while (i < hours) {
            grid.add(index)
            i++
        }
    }

    /**
     * Copies a loaded forecast record into the state. An error on the record is kept even when the
     * record has no data, and an unloaded record stops here. Intervals are replaced before the
     * empty check, so an empty record leaves an empty list and no ranges. With data, forecastRange
     * and fullRange span from the first start to the last end, and the refresh timer is
     * rescheduled from the record's updatedAt.
     */
    private fun applyLongtermRecord(rec: WeatherCacheRecord) {
        threadChecker.checkThread()
        val error = rec.error
        if (error != null) {
            this.error = error
        }
        val forecastRec = rec as ForecastWeatherRecord
        if (!forecastRec.loaded) {
            return
        }
        this.provider = forecastRec.providerId
        this.nowcastData = forecastRec.nowcastData
        loadTime = rec.loadTime
        intervals = forecastRec.intervals
        if (intervals.isEmpty()) {
            severe("forecastIntervals are empty, skipped")
            return
        }
        baseTime = forecastRec.baseTime
        val begin = intervals[0]
        val last = intervals[intervals.size - 1]
        val beginTime = begin.start
        val endTime = last.end
        // A zero start or end is reported and the ranges stay unset, so lookups through getIndex
        // return -1.
        if (beginTime == 0L || endTime == 0L) {
            AppLogger.report(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        // These are two separate TimeRange objects: fillNowcasting may later move the start of
        // forecastRange, while fullRange keeps the whole span.
        this.forecastRange = TimeRange(begin.start, last.end)
        this.fullRange = TimeRange(begin.start, last.end)
        this.updatedAt = forecastRec.updatedAt
        scheduleRefresh()
    }

    /**
     * Puts the nowcast intervals in front of the forecast. Every nowcast interval must last
     * exactly 900000 ms and start where the previous one ends. Otherwise the problem is reported
     * and the merge stops, leaving ranges and intervals as they were.
     */
    private fun fillNowcasting(rec: WeatherCacheRecord) {
        threadChecker.checkThread()
        val nowcastArray = (rec as ForecastWeatherRecord).intervals
        if (nowcastArray.isEmpty()) {
            return
        }
        val begin = nowcastArray[0]
        val last = nowcastArray[nowcastArray.size - 1]
        val beginTime = begin.start
        val endTime = last.end
        if (Settings.isUndefined(beginTime) || Settings.isUndefined(endTime)) {
            AppLogger.report(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        nowcastProvider = rec.providerId
        val current = location.weather.current
        val currentSky = current.weather.sky
        var prev: WeatherInterval? = null
        for (nowcast in nowcastArray) {
            val d = nowcast.end - nowcast.start
            if (d != 900000L) {
                AppLogger.put("start", Settings.formatGmt(nowcast.start))
                AppLogger.put("end", Settings.formatGmt(nowcast.end))
                AppLogger.putLong("lengthMs", d)
                AppLogger.report(IllegalStateException("Unexpected length of nowcasting" +
                        " interval, skipped"))
                return
            }
            if (nowcast.start >= nowcast.end) {
                AppLogger.put("nowcasting.start", Settings.formatTime(nowcast.start))
                AppLogger.put("nowcasting.end", Settings.formatTime(nowcast.end))
                AppLogger.report(IllegalStateException("nowcastingInterval, start > end"))
            }
            val prevRef = prev
            if (prevRef != null) {
                if (nowcast.start != prevRef.end) {
                    AppLogger.put("start", Settings.formatGmt(nowcast.start))
                    AppLogger.put("end", Settings.formatGmt(nowcast.end))
                    AppLogger.putLong("lengthMs", d)
                    AppLogger.report(IllegalStateException("Nowcasting interval start does't match previous end"))
                    return
                }
            }
            // Intervals starting within an hour of the current weather take its sky when they have none
            val data = nowcast.weather.sky
            if (currentSky.isProvided() && !data.value.isProvided()) {
                val now = current.time
                // A difference of at most one hour qualifies, including intervals that start
                // before now: with now at 12:10, an interval starting at 13:00 takes the current
                // sky, while one starting at 13:15 does not.
                if (nowcast.start - now <= 60 * 60 * 1000) {
                    data.assign(currentSky)
                }
            }
            prev = nowcast
        }
        // nowcastIndex marks the last nowcast slot, so updateNowcast starts the hour grid on the
        // first forecast interval after it.
        nowcastingRange = TimeRange(begin.start, last.end)
        nowcastIndex = nowcastArray.size - 1
        // Without a forecast, the nowcast alone becomes the interval list and the full range.
        if (forecastRange == null) {
            fullRange = nowcastingRange
            intervals = nowcastArray
            return
        }
        // Forecast intervals ending before the nowcast end are dropped, and one that straddles it
        // is copied with its start moved to the nowcast end. For example, if the nowcast ends at
        // 13:00, 12:00–14:00 becomes 13:00–14:00, 14:00–15:00 is kept as is, 10:00–12:00 is
        // dropped, and 12:00–13:00 becomes empty and is skipped.
        val trimmed: MutableList<WeatherInterval> = ArrayList(nowcastArray)
        for (i in intervals) {
            if (i.end >= last.end) {
                if (i.start < last.end) {
                    val item = WeatherInterval(i)
                    item.source = "forecast"
                    item.updatedAt = this.updatedAt
                    item.start = last.end
                    val r = forecastRange
                    if (r != null) {
                        // forecastRange then starts at the nowcast end, which is where getIndex
                        // counts hours from.
                        r.start = last.end
                    }
                    if (item.start > item.end) {
                        AppLogger.put("trimmed.start", Settings.formatTime(item.start))
                        AppLogger.put("trimmed.end", Settings.formatTime(item.end))
                        AppLogger.report(IllegalStateException("trimmedInterval, start > end"))
                    } else if (item.start == item.end) {
                        continue
                    }
                    trimmed.add(item)
                } else {
                    trimmed.add(i)
                }
            }
        }
        this.intervals = trimmed
    }

    /**
     * Stops the timer and clears expiry, then arms a single tick for 50400 s (14 hours) after
     * updatedAt, plus one second. For example, if updatedAt was two hours ago, 43200 s remain and
     * the delay is 43201000 ms. Data older than that is expired at once, and a zero or future
     * updatedAt leaves no timer running.
     */
    private fun scheduleRefresh() {
        threadChecker.checkThread()
        setExpired(false)
        refreshTimer.stop()
        if (updatedAt == 0L) {
            return
        }
        val now = Settings.now()
        val elapsedSeconds = ((now - this.updatedAt) / 1000.0f).toLong()
        if (elapsedSeconds < 0) {
            return
        }
        val expiredSeconds = 50400L - elapsedSeconds
        val expiredMillis = expiredSeconds * 1000
        if (expiredMillis < 0) {
            setExpired(true)
            return
        }
        refreshTimer.setDelay(expiredMillis + 1000L)
        refreshTimer.setRepeatCount(1)
        refreshTimer.start()
    }

    /**
     * Time the forecast was updated, taken from the long-term record; 0 when unknown, which leaves
     * the refresh timer off.
     */
    private var updatedAt = 0L

    /**
     * Ignores events after stop or when no location is selected. The cached forecast record is
     * loaded first. The records task is replaced only for forecast requests about the current info
     * location or about the location of that cached record.
     */
    private fun reloadIfNeeded(event: WeatherCache.WeatherCacheChangeEvent) {
        AppContext.mainThreadController().checkThread()
        val requestId = event.requestId
        if (stopped) {
            return
        }
        if (location.selectedId == null) {
            return
        }
        val requestName = "forecast"
        val id = location.currentInfoId
        WeatherManager.loadCachedRecord(requestName) { loadedRecord ->
            if (requestId == requestName) {
                if (id == event.locationId || loadedRecord?.locationId == event.locationId) {
                    replaceCurrentTask()
                }
            }
        }
    }

    /**
     * Passes on forecast load tasks for this location's main info as a new event on taskEvents;
     * tasks for other requests or locations are ignored. The casts expect weatherTaskEvents to
     * carry only task events that hold a WeatherLoadTask.
     */
    private fun handleNewTask(event: Event) {
        AppContext.mainThreadController().checkThread()
        if (stopped) {
            return
        }
        if (location.selectedId == null) {
            return
        }
        val newTaskEvent = event as NewTaskEvent
        val item = newTaskEvent.task as WeatherLoadTask
        val request = item.request
        val requestName = request.requestId
        val category = location.mainInfo
        if (category?.getId() != request.resolvedLocationId) {
            return
        }
        if (requestName == "forecast") {
            val eventCopy = NewTaskEvent(item)
            taskEvents.fire(eventCopy)
        }
    }

    /**
     * Builds hourGrid from the forecast intervals that follow the nowcast slots, starting at
     * nowcastIndex + 1, or at 0 when the index is -1. Each interval should begin at the hour the
     * grid has reached; a mismatch is reported but filling goes on. An interval whose start is
     * after its end ends the build. One longer than 100 hours throws in debug builds and is
     * otherwise reported and left out of the grid. More than 500 intervals throws.
     */
    private fun updateNowcast() {
        threadChecker.checkThread()
        val count = intervals.size
        var index = nowcastIndex
        if (index != -1) {
            index++
        } else {
            index = 0
        }
        if (intervals.isEmpty()) {
            return
        }
        if (index >= intervals.size) {
            return
        }
        val grid: MutableList<Long> = ArrayList()
        hourGrid = grid
        val firstHour = Settings.hourOf(intervals[index].start)
        val b = count > 500 || count < 0
        if (b) {
            throw IllegalStateException("forecastPointCount is too big, value=" + count)
        }
        while (index < count) {
            val interval = intervals[index]
            val from = interval.start
            val to = interval.end
            if (from > to) {
                AppLogger.put("from", Settings.formatTime(from))
                AppLogger.put("to", Settings.formatTime(to))
                AppLogger.report(IllegalStateException("forecast interval, from > to"))
                break
            }
            val hourFrom = Settings.hourOf(from)
            val hourTo = Settings.hourOf(to)
            val nhours = hourTo - hourFrom
            val expectedHour = hourFrom - firstHour
            if (expectedHour != grid.size.toLong()) {
                AppLogger.putLong("expectedHourIndex", expectedHour)
                AppLogger.putInt("grid.length", grid.size)
                AppLogger.report(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            if (nhours > 100) {
                AppLogger.putLong("nhours", nhours)
                AppLogger.put("from", Settings.formatGmt(from))
                AppLogger.put("to", Settings.formatGmt(to))
                AppLogger.setString("location", location.getSentResolvedId())
                val name = location.info
                AppLogger.setString("name", name?.name)
                val ex = IllegalStateException("nhours is too big")
                if (DebugFlags.isDebug) {
                    throw ex
                }
                AppLogger.report(ex)
            } else {
                fillHours(grid, nhours, index.toLong())
            }
            index++
        }
    }

    /**
     * Runs on the location thread with the finished task. Every derived field is cleared first so
     * no value from an earlier record remains, and the timer is reset. The long-term record is
     * applied before the nowcast because fillNowcasting trims the forecast intervals and moves
     * forecastRange. The nowcast is ignored while document data is set, and the grid is built only
     * when a long-term record exists. A change event fires in every case, including when both
     * records are missing.
     */
    private fun applyCacheRecords(task: CacheRecordsTask) {
        threadChecker.checkThread()
        fullRange = null
        nowcastingRange = null
        forecastRange = null
        hourGrid = null
        error = null
        baseTime = 0L
        intervals = ArrayList()
        nowcastIndex = -1
        provider = null
        nowcastProvider = null
        nowcastData = NowcastData()
        updatedAt = 0L
        scheduleRefresh()
        if (task.getNowcastRecord() == null && task.getLongtermRecord() == null) {
            weatherEvents.fire(TargetEvent(Event.changeType(), Any()))
            return
        }
        val longtermRecord = task.getLongtermRecord()
        if (longtermRecord != null) {
            applyLongtermRecord(longtermRecord)
        }
        if (jsonData == null) {
            val nowcastRecord = task.getNowcastRecord()
            if (nowcastRecord != null) {
                fillNowcasting(nowcastRecord)
            }
        }
        if (task.getLongtermRecord() != null) {
            updateNowcast()
        }
        weatherEvents.fire(TargetEvent(Event.changeType(), Any()))
    }

    /** Takes the forecast from a forecast document, as if it were downloaded now. */
    fun readJson(json: JsonObject) {
        val rec = ForecastWeatherRecord(location.getSelectedId() ?: "", "forecast", null)
        rec.setJsonData(JsonObject(mapOf("weather" to json)))
        rec.downloadGmt = Settings.now()
        // Only the ranges, grid and nowcast index are reset here. Intervals and provider are
        // replaced by applyLongtermRecord when the record is loaded, and nowcastIndex -1 makes the
        // grid start at the first interval.
        fullRange = null
        nowcastingRange = null
        forecastRange = null
        hourGrid = null
        nowcastIndex = -1
        applyLongtermRecord(rec)
        updateNowcast()
        weatherEvents.fire(TargetEvent(Event.changeType(), Any()))
    }

    /**
     * Requires a location id. The request carries the model name, the stored update time and the
     * location's request tag.
     */
    private fun createRequest(locationId: String?): WeatherRequest {
        AppContext.mainThreadController().checkThread()
        val id = locationId ?: throw IllegalArgumentException("locationId is null")
        val result = WeatherManager.createRequest(id, "forecast", modelName)
        result.updateTime = updateTime
        result.tag = location.requestTag
        return result
    }

    /**
     * Returns the temperature at a time, or NaN when no interval covers it. With a next interval,
     * the value is interpolated toward the next temperature by the elapsed fraction of this
     * interval: for 12:00–13:00 at 12:15 the fraction is 0.25.
     */
    fun getProviderOf(f: Long): Float {
        threadChecker.checkThread()
        val interval = getIntervalAt(f) ?: return Float.NaN
        interpolator.setValue(interval.weather.temperature.value)
        val next = interval.next
        if (next != null) {
            val tParam = (f - interval.start).toFloat() / (interval.end - interval.start)
            val nextShi = next.weather.temperature
            interpolator.interpolate(nextShi, tParam)
        }
        return interpolator.getValue()
    }

    /**
     * The request queue for this location, read only on the location thread.
     */
    fun getDelegateValue(): WeatherUpdater {
        threadChecker.checkThread()
        return requestQueue
    }

    fun getJsonData(): JsonObject? {
        return jsonData
    }

    fun getIntervals(): List<WeatherInterval> {
        threadChecker.checkThread()
        return intervals
    }

    fun getFullRange(): TimeRange? {
        threadChecker.checkThread()
        return fullRange
    }

    fun getProvider(): String? {
        threadChecker.checkThread()
        return provider
    }

    fun getNowcastProvider(): String? {
        threadChecker.checkThread()
        return nowcastProvider
    }

    fun getForecastRange(): TimeRange? {
        return forecastRange
    }

    fun getUpdatedAt(): Long {
        threadChecker.checkThread()
        return updatedAt
    }

    fun getNowcastData(): NowcastData? {
        return nowcastData
    }

    fun hasIntervals(): Boolean {
        threadChecker.checkThread()
        return getIntervals().isNotEmpty()
    }

    fun isExpired(): Boolean {
        threadChecker.checkThread()
        return expired
    }

    /**
     * Builds the default request with the given options and reuses a running load task for the
     * same location, forecast, provider and context rather than creating a second one. A manual
     * request that finds a running task is only logged. The result is wrapped in a CompositeTask
     * that the caller must start.
     */
    fun startUpdate(manual: Boolean, preferredTime: Long, forced: Boolean): Task2 {
        AppContext.mainThreadController().checkThread()
        val request = createDefaultRequest()
        request.setPreferredTime(preferredTime)
        request.setForced(forced)
        request.manual = manual
        var updateTask: Task2? = WeatherManager.findLoadTask(request.locationId, "forecast", request.providerId, location.weather.context)
        if (updateTask == null) {
            val loadTask = WeatherLoadTask(request)
            loadTask.setContext(location.weather.context)
            updateTask = loadTask
        } else if (manual) {
            p("ForecastWeather, manual weather update skipped because the task is already running, " + "request=" + request)
        }
        val wholeTask = CompositeTask()
        wholeTask.add(updateTask)
        return wholeTask
    }

    /**
     * Unlike reload, starts no load task: it re-reads the cached records and hands a fresh request
     * to the queue.
     */
    fun forceUpdate() {
        AppContext.mainThreadController().checkThread()
        replaceCurrentTask()
        val request = createDefaultRequest()
        threadChecker.post { requestQueue.setRequest2(request) }
    }

    /**
     * Only a change of value reaches the queue.
     */
    fun setBusy(value: Boolean) {
        if (busy == value) {
            return
        }
        busy = value
        threadChecker.checkThread()
        requestQueue.setBusy(value)
    }

    /**
     * Stores document data that CacheRecordsTask then uses in place of the cache, and marks all of
     * the location's state as changed.
     */
    fun setJsonData(value: JsonObject?) {
        jsonData = value
        val s = location.changes
        s.all = true
    }

    private var updateTime: Long = 0

    /**
     * The time is copied into every request by createRequest. A new value sends a fresh request to
     * the queue on the location thread when a location is selected.
     */
    fun setUpdateTime(value: Long) {
        if (updateTime == value) {
            return
        }
        updateTime = value
        val r = location
        val id = r.selectedId
        if (id == null) {
            return
        }
        val request = createDefaultRequest()
        threadChecker.post { requestQueue.setRequest2(request) }
    }

    /**
     * Repeated calls with the same value fire nothing.
     */
    fun setExpired(value: Boolean) {
        threadChecker.checkThread()
        if (expired == value) {
            return
        }
        expired = value
        weatherEvents.fire(TargetEvent(Event.changeType(), Any()))
    }

    /**
     * Model name used by createRequest and by the nowcast request. A change marks the location's
     * state as changed but sends no request.
     */
    fun setModelName(value: String?) {
        AppContext.mainThreadController().checkThread()
        if (modelName == value) {
            return
        }
        modelName = value
        location.changes.all = true
    }

    /**
     * Checks intervals from now until the start of the next local day: local now is cut to its day
     * start, moved 24 hours ahead and converted back to GMT. Returns true at the first interval
     * whose precipitation mode is active.
     */
    fun hasPrecipitationSoon(): Boolean {
        val day = location.requireInfo()
        val timeZoneId = day.timeZone
        val now = Settings.now()
        var tm = Settings.localNow(timeZoneId)
        tm = Settings.dayStart(tm)
        tm += 24 * 60 * 60 * 1000
        val tm2 = Settings.localToGmt(tm, timeZoneId)
        val list = intervalsBetween(now, tm2)
        for (interval in list) {
            val weather = interval.weather
            if (weather.precipitation.mode.isActive()) {
                return true
            }
        }
        return false
    }

    /**
     * Throws when no location is selected; reload and setUpdateTime check selectedId before
     * calling it.
     */
    fun createDefaultRequest(): WeatherRequest {
        AppContext.mainThreadController().checkThread()
        if (location.selectedId == null) {
            throw IllegalArgumentException("location.mainId is null")
        }
        return createRequest(location.selectedId)
    }

    /**
     * Returns local now in the location's time zone, or plain local now when there is no range.
     * When Settings.daysBetween from the local start of fullRange to local now is over 5, that
     * start is returned instead and the case is reported. Test runs skip this check.
     */
    fun getLocalNow(): Long {
        threadChecker.checkThread()
        val info = location.info ?: throw NullPointerException("location.info is null")
        val timezoneId = info.timeZone
        val ly = Settings.localNow(timezoneId)
        val range = getFullRange() ?: return ly
        if (!DebugFlags.isTest) {
            val dateOnEnd = Settings.gmtToLocal(range.start, timezoneId)
            val diffDays = Settings.daysBetween(dateOnEnd, ly)
            if (diffDays > 5) {
                AppLogger.report(IllegalStateException("Date is setWrong on computer probably"))
                return dateOnEnd
            }
        }
        return ly
    }

    /**
     * Lists the provider, the expired flag and each interval with its index.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("provider=").append(getProvider()).append("\n")
                .append("expired=").append(isExpired()).append("\n")
        val count = getIntervals().size
        for (index in 0 until  count) {
            val interval = getIntervals()[index]
            sb.append(index)
            sb.append("  ")
            sb.append(interval.describe())
            sb.append("\n\n")
        }
        return sb.toString()
    }

    /**
     * Marks the object stopped first, so listener calls still queued return at once, then stops
     * the timer and queue on this thread. Cancelling the task and removing the manager listeners
     * are posted to the main thread, where those listeners were added.
     */
    fun stop() {
        threadChecker.checkThread()
        stopped = true
        refreshTimer.onTick.removeListener(timerListener)
        refreshTimer.stop()
        requestQueue.dispose()
        AppContext.mainThreadController().post {
            disposeTask()
            dispose2()
        }
    }

    /**
     * Null when indexAt finds no interval for the time.
     */
    fun getIntervalAt(j: Long): WeatherInterval? {
        threadChecker.checkThread()
        val index = indexAt(j)
        if (index == -1) {
            return null
        }
        return getIntervals()[index]
    }

    fun intervalsBetween(j: Long, j2: Long): List<WeatherInterval> {
        threadChecker.checkThread()
        return WeatherIntervals.intervalsBetween(getIntervals(), j, j2)
    }

    /**
     * Zero stands for no time and gives -1. Inside the nowcast range, the 15-minute slot index is
     * used. An index past the list is reported and the lookup falls back to the hour grid, which
     * also serves every time outside that range.
     */
    fun indexAt(j: Long): Int {
        threadChecker.checkThread()
        if (j == 0L) {
            return -1
        }
        val range = nowcastingRange
        if (range != null) {
            val nowcasting = getNowcastingIndex(j)
            if (nowcasting > (getIntervals().size - 1)) {
                AppLogger.put("gmt", Settings.formatGmt(j))
                AppLogger.putInt("result", nowcasting)
                AppLogger.putInt("forecastIntervals.size()", getIntervals().size)
                AppLogger.put("forecastIntervals[0]", getIntervals()[0].toString())
                AppLogger.put("forecastIntervals[size - 1]", getIntervals()[getIntervals().size - 1].toString())
                AppLogger.put("nowcastingGmtRange", nowcastingRange?.toString())
                AppLogger.report(IllegalStateException("Nowcasting index out of range"))
            } else if (nowcasting != -1) {
                return nowcasting
            }
        }
        return getIndex(j)
    }

    /**
     * Counts forecast days from the base time (or the end of fullRange when the base time is 0) up
     * to local now, plus one. The base time is taken in the location's time zone and moved back a
     * day when its hour is 15 or earlier. Counts above 30 are capped at 30, counts above 15 with
     * document data give 0, and zero or negative counts give 0.
     */
    fun getDayCount(): Int {
        threadChecker.checkThread()
        val range = getFullRange() ?: return 0
        var baseTime = getBaseTime()
        if (baseTime == 0L) {
            baseTime = range.end
        }
        val info = location.info ?: throw IllegalStateException("location.info is null")
        var forecastDate = Settings.gmtToLocal(baseTime, info.timeZone)
        val localNow = getLocalNow()
        val hours = Settings.hourOfDay(forecastDate)
        if (hours <= 15) {
            forecastDate -= 86400000L
        }
        var forecastDays = Settings.daysBetween(forecastDate, localNow).toInt() + 1
        if (forecastDays > 30) {
            p("finishTime=" + Settings.formatDate(forecastDate))
            p(".")
            severe("Unexpected day count")
            forecastDays = 30
        }
        if (forecastDays > 15 && jsonData != null) {
            severe("Unexpected day count because weather was not updated")
            return 0
        }
        if (forecastDays > 0) {
            return forecastDays
        }
        return 0
    }

    /**
     * Cancels and forgets the current records task; runs on the main thread from stop.
     */
    private fun disposeTask() {
        if (currentTask != null) {
            currentTask?.cancel()
            currentTask = null
        }
    }

    /**
     * Removes the three listeners that init added to WeatherManager.
     */
    private fun dispose2() {
        WeatherManager.weatherTaskEvents.removeListener(taskListener)
        WeatherManager.getWeatherStorage().onChange.remove(cacheListener)
        WeatherManager.cacheUpdateEvents.remove(reloadListener)
    }

    /**
     * Loads the records for one pass of applyCacheRecords: the forecast record and, for some
     * provider keys, the nowcast record. Each is loaded as a subtask whose finish callback keeps a
     * clone of its result.
     */
    class CacheRecordsTask(host: ForecastWeather) : CompositeTask() {
        private val host: ForecastWeather = host
        private var longtermRecord: WeatherCacheRecord? = null
        private var nowcastRecord: WeatherCacheRecord? = null

    fun getLocation(): LocationController {
        return host.location
    }

    private fun currentKey(): String {
        return WeatherManager.resolveProviderId(host.location.selectedId, "current")
    }

    private fun forecastKey(): String {
        return WeatherManager.resolveProviderId(getLocation().selectedId, "forecast")
    }

    fun getLongtermRecord(): WeatherCacheRecord? {
        return longtermRecord
    }

    fun getNowcastRecord(): WeatherCacheRecord? {
        return nowcastRecord
    }

    /**
     * Only a successful run is applied, and it is applied on the location thread; a task disposed
     * before the post runs is skipped.
     */
    override fun doFinish(event: TaskEvent) {
        if (isSuccess) {
            host.threadChecker.post {
                if (isDisposed) {
                    return@post
                }
                host.applyCacheRecords(this)
            }
        }
    }

    /**
     * Needs a current info id and throws without one. When document data is set, the record is
     * built from it directly and no subtask or nowcast load is added. Otherwise the forecast
     * record is loaded from the cache for the default request, and a nowcast load is added when
     * the provider key for current weather or for forecast matches the values checked below.
     */
    override fun doInit() {
        super.doInit()
        val locationId = host.location.currentInfoId ?: throw java.lang.IllegalStateException("Required value was null.")
        p("ForecastWeather.CacheRecordsTask.doInit()")
        val jsonData = host.getJsonData()
        if (jsonData != null) {
            val record = ForecastWeatherRecord(locationId, "forecast", "yrno")
            record.setJsonData(jsonData)
            this.longtermRecord = record
            return
        }
        val request = host.createDefaultRequest()
        val loadTask = WeatherCacheRecordLoadTask(request)
        loadTask.setContext(getLocation().weather.context)
        // A load that finishes without a record leaves the field null, which applyCacheRecords
        // treats as no long-term data.
        loadTask.onFinishCallback = Task2.FinishCallback { this.longtermRecord = loadTask.getRecord()?.clone() }
        add(loadTask)
        val needsNowcast = currentKey() == "rallelix-nowcasting" || forecastKey() == "rallelix"
        if (needsNowcast) {
            p("requesting Nowcasting...")
            val nowcastRequest = WeatherManager.createRequest(host.location.selectedId, "nowcasting", host.modelName)
            nowcastRequest.tag = getLocation().requestTag
            nowcastRequest.tag = getLocation().requestTag
            val nowcastTask = WeatherCacheRecordLoadTask(nowcastRequest)
            nowcastTask.setContext(getLocation().weather.context)
            nowcastTask.onFinishCallback = Task2.FinishCallback { this.nowcastRecord = nowcastTask.getRecord()?.clone() }
            add(nowcastTask)
        }
    }
}

    companion object
}

/**
 * The forecast intervals (getIntervals).
 */
val ForecastWeather.intervals: List<WeatherInterval>
    get() = getIntervals()
