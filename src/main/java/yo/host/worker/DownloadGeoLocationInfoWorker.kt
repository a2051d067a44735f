/*
 * Runs as a WorkManager job that turns a latitude/longitude pair into location info and then
 * refreshes weather for it. The companion enqueues a single unique job under a fixed name and
 * passes the coordinates as input data. When WorkManager calls startWork, the worker first waits
 * for Host.loadModel; only then does onHostReady build a CompositeTask. That task first runs a
 * LocationInfoLoadTask. On success, it hands the result to the geo watcher and appends current and
 * forecast weather subtasks as the controller asks. The outcome reaches WorkManager through the
 * stored completer, but only once YoModel's save watcher is vacant.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.AppContext
import app.core.GlCallback
import app.location.LocationInfoLoadTask
import app.location.ServerLocationInfoRequest
import app.tasks.Host
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import app.logging.AppLogger
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitScreenTask
import config.Settings
import cache.WeatherCacheRecord
import app.debug.Log
import yo.lib.mp.model.YoModel
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class DownloadGeoLocationInfoWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    private val workerParams = params
    /**
     * Root task of the current run. onHostReady sets it and cancelTask clears it, so a second stop
     * finds it null and does nothing.
     */
    private var task: CompositeTask? = null
    /**
     * Assigned in startWorkImpl before the model load begins. onTaskFinished depends on it being
     * set before any task can finish.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun onStopped() {
        Log.e("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is deferred to AppContext.mainThread rather than done inside onStopped.
        AppContext.mainThread.post { cancelTask() }
    }

    override fun startWork(): ListenableFuture<Result> {
        // The future stays pending until onTaskFinished sets or cancels the completer. The value
        // startWorkImpl returns serves only as the adapter's debug tag.
        return CallbackToFutureAdapter.getFuture { startWorkImpl(it) }
    }

    // The returned task completes once a fresh cached record is found or the weather download finishes
    private fun fetchWeatherTask(request: String): WaitScreenTask {
        // Started before it is returned, so only a later done() call from onWeatherCallback
        // finishes it.
        val createdCompleteTask = WaitScreenTask()
        createdCompleteTask.start()
        val locationManager = Host.model.locationManager
        // The callback receives the cached record or null and decides from that whether a download
        // is needed.
        WeatherManager.loadWeatherForRequest(request) { onWeatherCallback(request, createdCompleteTask, "#home", it) }
        return createdCompleteTask
    }

    private fun onTaskFinished(finishedTask: Task2) {
        Log.e("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // The result is held back until YoModel's save watcher reports vacant, so the job is not
        // reported done while a save is in progress.
        YoModel.saveWatcher.whenVacant {
          Log.e("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
          // Cancellation is checked before error, so a cancelled task reports cancelled even if it
          // also carries an error.
          if (finishedTask.isCancelled) {
            completer.setCancelled()
          } else if (finishedTask.error != null) {
            completer.set(Result.failure())
          } else {
            Log.e("DownloadGeoLocationInfoWorker, finish, success")
            completer.set(Result.success())
          }
        }
    }

    fun onHostReady() {
        // The model load can complete after WorkManager has already stopped the worker; in that
        // case no task is built or started.
        if (isStopped) {
            log("onHostReady(), worker already stopped, skipped")
            return
        }
        val inputData = workerParams.getInputData()
        // Using NaN as the default lets a missing key be detected below. Altitude and accuracy may
        // stay NaN and are passed on unchanged.
        val lat = inputData.getDouble("latitude", Double.NaN)
        val lon = inputData.getDouble("longitude", Double.NaN)
        val altitude = inputData.getDouble("altitude", Double.NaN)
        val accuracy = inputData.getFloat("accuracy", Float.NaN)
        val clientItem = inputData.getString("clientItem")
        // Only latitude and longitude are mandatory. A missing one throws from inside the
        // model-load callback.
        if (lat.isNaN() || lon.isNaN()) {
          throw RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon)
        }
        val host = Host
        val locationManager = host.model.locationManager
        // The request gets the coordinates narrowed to Float, while the geo watcher later receives
        // the original Double values.
        val request = ServerLocationInfoRequest(lat.toFloat(), lon.toFloat())
        request.background = host.applicationBackgroundMonitor.background
        request.clientItem = clientItem
        // A missing clientItem is only logged; the request still goes out with a null clientItem.
        if (clientItem == null) {
            AppLogger.error(IllegalStateException("clientItem missing"))
        }
        val wrapperLoadTask = LocationInfoLoadTask(request)
        val task = CompositeTask().apply {
            // onTaskFinished receives the composite itself, so the composite's cancelled and error
            // state decide the work result.
            this.setOnFinishCallbackFun { onTaskFinished(this) }
            this.add(wrapperLoadTask)
        }
        this.task = task

        wrapperLoadTask.name += ", from DownloadGeoLocationInfoWorker"
        // On success this callback appends weather subtasks to task, the outer composite, after
        // the location load has finished.
        wrapperLoadTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val request = wrapperLoadTask.request
                val success = wrapperLoadTask.isSuccess
                Log.e("DownloadGeoLocationInfoWorker.onFinish(), request=" + request + ", isSuccess=" + success)
                if (wrapperLoadTask.error != null) {
                    Log.e("error=" + wrapperLoadTask.error)
                }

                // A cancelled load adds no weather work at all.
                if (wrapperLoadTask.isCancelled) return

                if (wrapperLoadTask.isSuccess) {
                    // A successful load must carry locationInfo; if it does not, this throws.
                    val locationInfo = wrapperLoadTask.locationInfo ?: throw IllegalStateException("Required value was null.")
                    locationManager.geoWatcher.setLocation(lat, lon, altitude, accuracy, locationInfo)

                    val compositeTask = CompositeTask().apply { name = "geojob.compositeTask.weather" }
                    val controller = Host.weatherDownloadWorksController
                    Log.e("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=" + controller.homeNeeded)
                    // Each flag that is true adds one WaitScreenTask. With both flags false, the
                    // weather composite is added empty.
                    if (controller.homeNeeded) compositeTask.add(fetchWeatherTask("current"))
                    if (controller.forecastNeeded) compositeTask.add(fetchWeatherTask("forecast"))
                    task.add(compositeTask)
                }
            }
        }
        Log.e("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        // The task is started only after onFinishCallback is attached, so the callback is in place
        // before the load can finish.
        task.start()
    }

    private fun cancelTask() {
        task?.let {
          // Only a running task is cancelled, but the reference is cleared in every case.
          if (it.isRunning) {
            it.cancel()
          }
          task = null
        }
    }

    private fun startWorkImpl(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
        Log.e("DownloadGeoLocationInfoWorker.startWork()")
        // Stored before loadModel so that onTaskFinished can later complete the future returned by
        // startWork.
        this.completer = completer
        return Host.loadModel(object : GlCallback {
          override fun run() {
            onHostReady()
          }
        })
    }
  companion object {
    private fun onWeatherCallback(requestId: String, completeTask: WaitScreenTask, abstractId: String, r: WeatherCacheRecord?) {
      if (WeatherManager.debugLogging) log("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=" + requestId + ", record: " + if (r != null) "updated=" + r.updated + ", location=" + r.location else "null")
      // A record with updated set finishes the wait task with no download. If the wait task was
      // already cancelled, it is left untouched.
      if (r != null && r.updated) {
        if (completeTask.isCancelled) return
        completeTask.done()
        return
      }
      log("request=" + requestId + ", good weather record not found, instantly update weather")

      // Reaching this point means no fresh record exists, so a download request is built for the
      // same abstractId and requestId.
      val weatherRequest = WeatherManager.createDownloadRequest(abstractId, requestId)
      weatherRequest.fallbackEnabled = true
      weatherRequest.jobName = "geoJob_s"
      // If a matching task is already pending, the wait task finishes at once and no duplicate
      // download is started.
      if (WeatherManager.hasPendingTask(abstractId, requestId, weatherRequest.key, true)) {
        completeTask.done()
        return
      }
      val weatherLoadTask = WeatherLoadTask(weatherRequest)
      weatherLoadTask.setSilent(true)
      weatherLoadTask.name = weatherLoadTask.name + ", from DownloadGeoLocationInfoWorker"
      // The listener removes itself on the first event. It then finishes the wait task unless the
      // task has already finished.
      weatherLoadTask.onFinishSignal.listen(object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
          log("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherLoadTask.request)
          if (weatherLoadTask.error != null) Log.e("error=" + weatherLoadTask.error)
          weatherLoadTask.onFinishSignal.unlisten(this)
          if (completeTask.isFinished) return
          completeTask.done()
        }
      })
      weatherLoadTask.start()
    }

    /*
     * GeoLocationSync's names for the calls below.
     */
    fun start(lat: Double, lon: Double, altitude: Double, accuracy: Float, clientItem: String?) =
      enqueueDownload(lat, lon, altitude, accuracy, clientItem)

    /**
     * Delegates to isDownloadPending, which blocks the calling thread.
     */
    fun isRunning(): Boolean = isDownloadPending()

    fun cancel() = cancelDownload()

    fun cancelDownload() {
      val manager = WorkManager.getInstance(Host.context)
      // This name must match the one used by enqueueDownload and isDownloadPending.
      val name = "download-geo-location-info"
      manager.cancelUniqueWork(name)
    }

    fun enqueueDownload(lat: Double, lon: Double, altitude: Double, accuracy: Float, clientItem: String?) {
      log("DownloadGeoLocationInfoWorker.download(), scheduling...")
      val manager = WorkManager.getInstance(Host.context)
      val data = Data.Builder()
        .putDouble("latitude", lat)
        .putDouble("longitude", lon)
        .putDouble("altitude", altitude)
        .putFloat("accuracy", accuracy)
        .putString("clientItem", clientItem)
        .build()
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      // Example of the backoff: retries wait 5000 ms, then 10000 ms, then 20000 ms, doubling on
      // each further attempt.
      val workRequest = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
        .setInputData(data)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
        .setConstraints(constraints)
        .build()
      val name = "download-geo-location-info"
      // When Settings.enabled is false, nothing is enqueued and the call has no effect.
      if (Settings.enabled) {
        // REPLACE cancels any unfinished job with this name, so only the newest coordinates are
        // processed.
        manager.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, workRequest)
      }
    }

    fun isDownloadPending(): Boolean {
      val manager = WorkManager.getInstance(Host.context)
      val name = "download-geo-location-info"
      var statuses: List<WorkInfo>? = null
      try {
        // get() blocks until WorkManager answers. If it throws, statuses stays null and the method
        // returns false.
        statuses = manager.getWorkInfosForUniqueWork(name).get()
      } catch (e: ExecutionException) {
        AppLogger.error(e)
      } catch (e: InterruptedException) {
        AppLogger.error(e)
      }
      if (statuses == null || statuses.size == 0) return false
      val state = statuses.get(0).state
      // Only the first WorkInfo is checked. ENQUEUED and RUNNING count as pending; BLOCKED,
      // SUCCEEDED, FAILED and CANCELLED do not.
      return state === WorkInfo.State.ENQUEUED || state === WorkInfo.State.RUNNING
    }
  }

}
