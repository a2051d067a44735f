/*
 * Launches an `ExecutionRunnable` on `Dispatchers.Default` in the given scope: `runOnce` runs
 * there, then `runIteration` is posted to the thread controller unless `cancel` was called.
 * `cancel` sets the flag and cancels the job only if `launchJob` has already assigned it.
 */
package rs.core.task

import app.core.AppContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rs.core.thread.ThreadController

class TaskExecution(private val scope: CoroutineScope, val runnable: ExecutionRunnable) {

    private var cancelled = false
    lateinit var job:Job
    var threadController:ThreadController = AppContext.threadController

    fun cancel() {
        cancelled = true
        // Cancelling before `launchJob` only sets the flag; the job is never cancelled.
        if(::job.isInitialized) {
            job.cancel()
        }
    }

    fun resumeIfActive() {
        if(!cancelled) {
            threadController.post(::runRunnableIfActive)
        }
    }

    private fun runRunnableIfActive() {
        runnable.runIteration()
    }

    fun launchJob() {
        job = scope.launch(Dispatchers.Default) {
            runnable.runOnce()
            resumeIfActive()
        }
    }

}
