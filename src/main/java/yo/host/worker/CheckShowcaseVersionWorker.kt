/*
 * Keeps a daily, network-bound job that asks whether the landscape showcase has a new version. The
 * job posts the check to the main thread, loads the host there, and only then starts a
 * LoadShowcaseTask that is forced to check the version.
 */
package yo.host.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.AppContext
import app.core.GlCallback
import app.tasks.Host
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LoadShowcaseTask
import java.util.concurrent.TimeUnit

/**
 * Once a day, asks the showcase server whether the landscape showcase has a new version (the
 * model is loaded first, on the main thread).
 */
class CheckShowcaseVersionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // The post returns at once, so the work reports success before the check has run or
        // finished.
        AppContext.mainThreadController.post {
            Host.load(GlCallback {
                val task = LoadShowcaseTask(YoModel.showcaseRepo)
                task.forceVersionCheck = true
                task.start()
            })
        }
        return Result.success()
    }

    companion object {
        private const val NAME = "check_showcase_version"

        @JvmStatic
        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker::class.java, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build()
            // With KEEP, calling this on every launch leaves an existing schedule and its timing
            // as they are.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
