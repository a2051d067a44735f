package app.weather

import rs.core.task.Task2
import rs.core.task.TaskEvent
import weather.cache.WeatherCacheRecordLoadTask

/**
 * Loads the weather for a request. A cached record still within its lifetime serves it, unless the
 * request is forced or its download is pending (the record is another provider's or station's); else the
 * weather server is asked, and WeatherManager stores its answer in the cache. A failed download
 * finishes the task with its error.
 */
class WeatherLoadTask(@get:JvmName("requestValue") val request: WeatherRequest) : Task2() {
    /**
     * Loaded for a landscape in the background rather than for the screen: a screen's updater
     * sets its location's value; the background works' loads keep true and join each other.
     */
    @get:JvmName("landscapeTaskValue")
    var isLandscapeTask = true

    fun getRequest(): WeatherRequest = request

    fun isLandscapeTask(): Boolean = isLandscapeTask

    /** Sets isLandscapeTask. */
    fun setContext(value: Boolean) {
        isLandscapeTask = value
    }

    /** Sets isLandscapeTask. */
    fun setLocationToken(value: Boolean) {
        isLandscapeTask = value
    }

    /** Loaded by a background work rather than for the screen. */
    var isBackgroundLoad = false
        private set

    fun setBackgroundLoad(value: Boolean) {
        isBackgroundLoad = value
    }

    /**
     * A load not finished after this long (ms) fails with a timeout; 0 waits as long as it takes.
     */
    var timeoutMs = 0L

    /** Shows no error to the user. */
    var isSilent = false
        private set

    fun setSilent(value: Boolean) {
        isSilent = value
    }

    init {
        name = "WeatherLoadTask, request=$request"
    }

    override fun doStart() {
        if (timeoutMs > 0) {
            threadController.postDelayed({
                if (isRunning) errorFinish(rs.core.RsError("timeout", "Weather load timeout", "timeoutMs=$timeoutMs"))
            }, timeoutMs)
        }
        WeatherManager.addLoadTask(this)
        val cacheTask = WeatherCacheRecordLoadTask(request)
        cacheTask.onFinishCallback = Task2.FinishCallback {
            if (!isRunning) return@FinishCallback
            if (!request.forced && !request.isDownloadPending() && cacheTask.getRecord()?.isUpdated() == true) done() else download()
        }
        cacheTask.start()
    }

    private fun download() {
        val response = WeatherResponse(request, request.url)
        response.onFinishCallback = Task2.FinishCallback {
            if (response.isSuccess) WeatherManager.onLoadTaskSuccess(response)
            WeatherManager.onLoadResult(response)
            if (!isRunning) return@FinishCallback
            val error = response.error
            if (error != null) errorFinish(error) else done()
        }
        response.start()
    }

    override fun doFinish(e: TaskEvent) {
        WeatherManager.onWeatherTaskFinish(e)
    }
}
