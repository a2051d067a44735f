/*
 * Runs a daily job that deletes files in the weather directory that were last modified more than
 * seven days ago, and logs how many were deleted.
 */
package yo.host.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.weather.WeatherManager
import rs.core.log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Once a day, deletes the weather cache files that were not written for a week.
 */
class WeatherCachePurgeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // For example, if now is 1,000,000,000 ms, the limit is 1,000,000,000 − 604,800,000 =
        // 395,200,000, and older files are deleted.
        val limit = System.currentTimeMillis() - MAX_AGE_MS
        // listFiles returns null when the directory is missing or cannot be read, and then the job
        // ends with nothing deleted.
        val files = File(WeatherManager.getWeatherDir()).listFiles() ?: return Result.success()
        var count = 0
        for (file in files) {
            // Directories are skipped, and a file only counts when its deletion succeeds.
            if (file.isFile && file.lastModified() < limit && file.delete()) count++
        }
        log(NAME, "doWork(), deleted $count")
        return Result.success()
    }

    companion object {
        private const val NAME = "weather_cache_purge"
        private val MAX_AGE_MS = TimeUnit.DAYS.toMillis(7)

        @JvmStatic
        fun schedule(context: Context) {
            // No constraints are set, so the job can run without a network.
            val request = PeriodicWorkRequest.Builder(WeatherCachePurgeWorker::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
