/*
 * Runs as a WorkManager job that loads location info for a location id that has already been
 * resolved. enqueueDownload stores the id and clientItem as input data and enqueues unique work
 * named after the id itself. When startWork is called, the worker waits for Host.loadModel; then
 * onHostReady starts a single LocationInfoLoadTask. Once YoModel's save watcher is vacant, the
 * task's finish listener reports the result through the stored completer, unless the task was
 * cancelled.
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
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.AppContext
import app.core.GlCallback
import app.location.LocationInfoLoadTask
import app.location.ServerLocationInfoRequest
import app.tasks.Host
import rs.core.event.EventListener
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskEvent
import config.Settings
import app.debug.Log
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

class DownloadLocationInfoWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    private val workerParams = params
    /**
     * The load task currently running. onHostReady sets it and cancelTask clears it.
     */
    private var task: Task2? = null
    /**
     * Assigned in startWorkImpl before the model load begins, so onTaskFinished can complete the
     * future.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun onStopped() {
        Log.e("DownloadLocationInfoWorker.onStopped()")
        // Cancellation is deferred to AppContext.mainThread instead of running inside onStopped.
        AppContext.mainThread.post { cancelTask() }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { startWorkImpl(it) }
    }

    private fun onTaskFinished(finishedTask: Task2) {
        Log.e("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // Setting the result waits until YoModel's save watcher is vacant.
        YoModel.saveWatcher.whenVacant {
          Log.e("DownloadLocationInfoWorker, Host.onWorkFinished()")
          // Cancelled is checked first, then error; if neither applies, the work succeeds.
          if (finishedTask.isCancelled) {
            completer.setCancelled()
          } else if (finishedTask.error != null) {
            completer.set(Result.failure())
          } else {
            Log.e("DownloadLocationInfoWorker, finish, success")
            completer.set(Result.success())
          }
        }
    }

    fun onHostReady() {
        val inputData = workerParams.getInputData()
        // Both input keys are required, and a missing one throws inside the model-load callback.
        val resolvedId = inputData.getString("resolvedId")?: throw IllegalStateException("Required value was null.")
        val clientItem = inputData.getString("clientItem") ?: throw IllegalStateException("clientItem missing")
        val host = Host
        val request = ServerLocationInfoRequest(resolvedId)
        request.background = host.applicationBackgroundMonitor.background
        // The suffix "_w" is appended to the caller's clientItem before the request is sent.
        request.clientItem = clientItem + "_w"
        val task = LocationInfoLoadTask(request)
        this.task = task
        task.name += ", from DownloadLocationInfoWorker"
        val v = task
        // The listener removes itself on the first event, so it acts at most once.
        v.onFinishSignal.listen(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                log("DownloadLocationInfoWorker.onFinish(), request=" + v.request)
                if (v.error != null) {
                    log("error=" + v.error)
                }
                v.onFinishSignal.unlisten(this)
                // A cancelled task never reaches onTaskFinished, so its completer is not set on
                // this path.
                if (v.isCancelled) return
                onTaskFinished(v)
            }
        })
        Log.e("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.request)
        task.start()
    }

    private fun cancelTask() {
        task?.let {
          // Only a running task is cancelled, but the reference is cleared in every case.
          if (it.isRunning) it.cancel()
          task = null
        }
    }

    private fun startWorkImpl(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
        Log.e("DownloadGeoLocationInfoWorker.startWork()")
        this.completer = completer
        return Host.loadModel(object : GlCallback {
          override fun run() {
            onHostReady()
          }
        })
    }
  companion object {
    /**
     * Alias that forwards to enqueueDownload.
     */
    fun download(resolvedId: String, clientItem: String) = enqueueDownload(resolvedId, clientItem)

    fun enqueueDownload(resolvedId: String, clientItem: String) {
      Log.e("download(), resolvedId="+resolvedId)
      val manager = WorkManager.getInstance(Host.context)
      val data = Data.Builder()
        .putString("resolvedId", resolvedId)
        .putString("clientItem", clientItem)
        .build()
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      val workRequest = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
        .setInputData(data)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
        .setConstraints(constraints)
        .build()

      if (Settings.enabled) {
        // The unique name is the resolvedId itself, so each id gets its own job. KEEP leaves any
        // unfinished job for the same id in place and drops this request.
        manager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, workRequest)
      }
    }
  }
}
