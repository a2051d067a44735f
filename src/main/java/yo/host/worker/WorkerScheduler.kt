package yo.host.worker

import android.content.Context
import androidx.work.WorkManager
import rs.core.log

/**
 * Makes WorkManager ready for the host load's workers and drops the records of finished work.
 */
object WorkerScheduler {
    @JvmStatic
    fun schedule(context: Context) {
        log("WorkerScheduler", "schedule()")
        WorkManager.getInstance(context).pruneWork()
    }
}
