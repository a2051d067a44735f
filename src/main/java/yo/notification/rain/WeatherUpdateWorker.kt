package yo.notification.rain

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.GlCallback
import app.tasks.Host
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import com.google.common.util.concurrent.ListenableFuture
import rs.core.event.EventListener
import rs.core.log
import java.util.concurrent.TimeUnit

/**
 * Updates the home weather for the rain check. The rain notification controller enqueues it once
 * ("rain_check", followed by NotificationWorker); with workers on, the host schedules it hourly.
 */
class WeatherUpdateWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    /** Downloads the home's current weather, then its forecast, once Host is loaded; a failed download is retried. */
    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        log(TAG, "startWork(), reason=" + inputData.getString("reason"))
        Host.load(GlCallback { download(listOf("current", "forecast"), completer) })
    }

    private fun download(requestIds: List<String>, completer: CallbackToFutureAdapter.Completer<Result>) {
        if (requestIds.isEmpty()) {
            completer.set(Result.success())
            return
        }
        val task = WeatherLoadTask(WeatherManager.createDownloadTask("#home", requestIds[0], null))
        task.setBackgroundLoad(true)
        task.onFinishSignal.add(EventListener {
            if (task.error == null) download(requestIds.drop(1), completer) else completer.set(Result.retry())
        })
        task.start()
    }

    companion object {
        private const val TAG = "WeatherUpdateWorker"
        private const val PERIODIC_WORK = "rain_check_periodic"

        @JvmStatic
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequest.Builder(WeatherUpdateWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        /**
         * Cancels every scheduled or enqueued weather update (WorkManager tags each request with
         * its worker's class name).
         */
        @JvmStatic
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag(WeatherUpdateWorker::class.java.name)
        }
    }
}
