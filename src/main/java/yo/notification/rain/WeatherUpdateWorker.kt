package yo.notification.rain

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import rs.core.log
import java.util.concurrent.TimeUnit

/**
 * Updates the home weather for the rain check. The rain notification controller enqueues it once
 * ("rain_check", followed by NotificationWorker); with workers on, the host schedules it hourly.
 */
class WeatherUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // The weather download itself joins with app.weather (not in the build yet).
        log(TAG, "doWork(), reason=" + inputData.getString("reason"))
        return Result.success()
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
