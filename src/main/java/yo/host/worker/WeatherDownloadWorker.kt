/*
 * Schedules and runs periodic background weather downloads for one location and request type
 * through WorkManager. startWork hands a CallbackToFutureAdapter completer to runWork, which
 * stores it and waits for the host model to load before onHostReady runs. From there control goes
 * straight to a result, or through loadWeatherIfNeeded and loadWeather into a WeatherLoadTask,
 * whose finish listener waits for YoModel.saveWatcher before completeWork sets the result. Every
 * path ends by setting the shared completer, and onStopped cancels the running task on the main
 * thread. The companion builds the unique, network-constrained periodic request that the
 * controller enqueues.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.AppContext
import com.google.common.util.concurrent.ListenableFuture
import config.Settings
import app.tasks.Host
import java.util.concurrent.TimeUnit
import app.location.LocationId
import app.location.LocationIds
import app.logging.AppLogger
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.Task2 as Task
import rs.core.task.TaskEvent
import cache.WeatherCacheRecord
import util.Assertions
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import yo.lib.mp.model.YoModel
import app.weather.weatherStorage

class WeatherDownloadWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    /**
     * The running load task, kept so that onStopped can cancel it; cancelTask clears it.
     */
    private var task: Task? = null
    /**
     * Assigned in runWork before any other path runs; reading it earlier throws because it is
     * lateinit.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            runWork(completer)
        }
    }

    /**
     * Builds a download request and returns success without loading if a matching task is already
     * pending. The client item gets a "_w" suffix, so "widget" becomes "widget_w". When the
     * request has no provider, the provider of the stored record is used instead.
     */
    private fun loadWeather(abstractId: String, requestId: String, from: String) {
        val host = Host.instance
        val cache = host.model
        val infoManager = cache.locationManager

        val request = WeatherManager.createDownloadTask(abstractId, requestId)
        log("WeatherDownloadWorker.loadWeather(), requestId=$requestId, " + "abstractId=${request.getAbstractId()}, clientItem=$from")

        if (WeatherManager.hasPendingTask(abstractId, requestId, request.getProviderId(), true)) {
            completer.set(Result.success())
            return
        }
        request.appState = host.applicationBackgroundMonitor.getState()
        request.clientItem = from + "_w"

        val cache1 = WeatherManager.weatherStorage.findRecord(request, false)
        val providerId = request.getProviderId() ?: cache1?.getProviderId()
        // Limited providers are delayed while the ongoing notification is shown and no activity is active
        if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
            val ongoing = host.ongoingService
            if (ongoing?.hasOngoingNotification() == true) {
                val context = applicationContext
                val activityActive = Assertions.isActivityActive(context)

                if (!activityActive) {
                    // The delay applies only when the provider is limited, the ongoing
                    // notification is shown and no activity is active.
                    request.delayMs = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                }
            }
        }

        val loadTask = WeatherLoadTask(request)
        // Stored before start so that a stop arriving mid-load can reach the task through
        // cancelTask.
        task = loadTask
        loadTask.setBackgroundLoad(true)
        loadTask.setName(loadTask.getName() + ", from WeatherJobService")
        // The listener is attached before start so that a quick finish still reaches it.
        loadTask.onFinishSignal.addListener(TaskFinishListener(loadTask, this))
        loadTask.start()
    }

    /**
     * Loads only when there is no stored record or it is not updated; otherwise the work succeeds
     * with no network use.
     */
    private fun loadWeatherIfNeeded(abstractId: String, requestId: String, from: String, cache: WeatherCacheRecord?) {
        if (cache == null || !cache.isUpdated()) {
            loadWeather(abstractId, requestId, from)
            return
        }
        completer.set(Result.success())
    }

    /**
     * Detaches itself on the first event. A task cancelled through cancelTask leaves the completer
     * untouched.
     */
    class TaskFinishListener(private val loadTask: WeatherLoadTask, private val worker: WeatherDownloadWorker) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            loadTask.onFinishSignal.removeListener(this)
            if (loadTask.isCancelled) return
            worker.waitForVacancy(loadTask)
        }
    }

    /**
     * Calls cancel only on a running task, but clears the field in every case.
     */
    private fun cancelTask() {
        val loadTask = task ?: return
        if (loadTask.isRunning()) {
            loadTask.cancel()
        }
        task = null
    }

    private val workerParams: WorkerParameters = params

    /**
     * Host.loadModel defers onHostReady until the model is ready. The returned value becomes the
     * future's debug tag.
     */
    private fun runWork(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
        this.completer = completer
        val future = Host.instance.loadModel { onHostReady() }
        return future
    }

    fun onHostReady() {
        val input = workerParams.inputData
        // These keys are written by enqueueWork; the cast throws if one is missing.
        val abstractId = input.getString("locationId") as String
        val locationResolvedId = YoModel.locationManager.resolveId(abstractId)

        log("WeatherDownloadWorker.onHostReady(), abstractLocationId=$abstractId")

        val locationInfo = LocationId.findInfo(locationResolvedId)
        // An unresolvable location is logged and the work is reported as cancelled rather than
        // failed.
        if (locationInfo == null) {
            AppLogger.putParam("locationId", locationResolvedId)
            AppLogger.logException(IllegalStateException("Info missing for locationId"))
            completer.setCancelled()
            return
        }
        val requestId = input.getString("requestId") as String
        val clientItem = input.getString("clientItem") as String
        val cache = Host.instance.model
        val infoManager = cache.locationManager

        val request = WeatherManager.createDownloadTask(abstractId, requestId)
        // For "#home" with a geolocation, the stored record arrives asynchronously through
        // loadWeatherForRequest. Other ids are checked against storage synchronously below.
        if (abstractId == "#home" && infoManager.hasGeoLocation()) {
            WeatherManager.loadWeatherForRequest(requestId) { weatherCacheRecord -> loadWeatherIfNeeded(abstractId, requestId, clientItem, weatherCacheRecord) }
            return
        }
        val cache1 = WeatherManager.weatherStorage.findRecord(request, false)
        val isUpdated = cache1 != null && cache1.isUpdated()
        if (isUpdated) {
            completer.set(Result.success())
            return
        }
        loadWeather(abstractId, requestId, clientItem)
    }

    override fun onStopped() {
        // Runs cancelTask on the main thread instead of the thread that WorkManager calls
        // onStopped on.
        AppContext.getMainThread().post { cancelTask() }
    }

    private fun waitForVacancy(loadTask: Task) {
        val saveWatcher = YoModel.saveWatcher
        // The result is set only once saveWatcher calls back through whenVacant.
        saveWatcher.whenVacant { completeWork(loadTask) }
    }

    /**
     * A cancelled task maps to a cancelled future and a task error maps to failure. Only a
     * successful load refreshes the ongoing notification before reporting success.
     */
    private fun completeWork(loadTask: Task) {
        if (loadTask.isCancelled) {
            completer.setCancelled()
            return
        }
        if (loadTask.getError() != null) {
            completer.set(Result.failure())
            return
        }
        Host.instance.ongoingService?.update()
        completer.set(Result.success())
    }

    companion object {
        /**
         * Produces names like "weather_download:#home/current". The name serves both as the unique
         * work name and as a tag, and the controller looks works up by it.
         */
        fun uniqueWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:$resolvedId/$requestId"
        }

        fun enqueueWork(abstractId: String, requestId: String, clientItem: String) {
            if (LocationIds.normalize(abstractId) == "") {
                throw IllegalArgumentException("locationId is an empty string")
            }
            val workManager = WorkManager.getInstance(Host.instance.context)
            val inputData = Data.Builder()
                .putString("locationId", abstractId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem).build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Converts remote minutes to milliseconds; for example, 30 gives 1,800,000.
            // WorkManager raises periods below its 15-minute minimum.
            val interval = (YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes") * 60000L)

            val job = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, interval, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("weather_download")
                .addTag(uniqueWorkName(abstractId, requestId))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (Settings.workEnqueueEnabled) {
                // With KEEP, an existing unfinished work of the same name is left as is, so
                // repeated calls neither reset its schedule nor replace its input.
                workManager.enqueueUniquePeriodicWork(
                    uniqueWorkName(abstractId, requestId),
                    ExistingPeriodicWorkPolicy.KEEP,
                    job
                )
            }
        }
    }
}
