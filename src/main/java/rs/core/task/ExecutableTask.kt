/*
 * Runs the subclass body `doRun` through a coroutine-backed `TaskExecution` and maps the end of
 * that execution onto the task's own finish. `doStart` and `doRetry` each create a fresh
 * execution, and retry first clears the held error and the done flag. While the execution is live,
 * `errorFinish` stores the error in `pendingError`. `onFinished` delivers it once `executionOver`
 * is set, or else, when `isAutoFinish` is on, posts `done` unless `markDoneAndFinish` has already
 * set `wasDoneCalled`.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import rs.core.RsError

abstract class ExecutableTask(val scope: CoroutineScope): Task2() {

    /**
     * Error reported while the execution is still live; the later of several calls overwrites the
     * earlier.
     */
    private var pendingError: RsError? = null
    private var wasDoneCalled = false
    /**
     * Decides whether `errorFinish` forwards at once or defers; reset on each start and left false
     * by a cancelled execution.
     */
    private var executionOver = false

    /**
     * When false, a clean end of the execution does not finish the task, so the subclass must call
     * `done` itself.
     */
    var isAutoFinish = true

    private fun markDoneAndFinish() {
        wasDoneCalled = true
        super.done()
    }

    private fun startExecution() {
        executionOver = false
        execution = TaskExecution(scope, object: ExecutionRunnable() {
            override fun onRun() {
                runTask()
            }

            private fun doneIfNotCalled(task: ExecutableTask) {
                if(!task.wasDoneCalled) {
                    task.wasDoneCalled = true
                    task.done()
                }
            }

            override fun onFinished() {

                // A cancelled execution neither delivers a held error nor auto-finishes.
                if(isCancelled) return

                executionOver = true

                // An error reported while running is delivered once the execution is over
                val error = pendingError
                if(error != null) {
                    super@ExecutableTask.errorFinish(error)
                    return
                }

                if(!isAutoFinish) return


                // The flag is read only when the post runs, so a `done` that already reached
                // `markDoneAndFinish` suppresses this one.
                threadController.post { doneIfNotCalled(this@ExecutableTask) }

            }

        })

        // Set before `launchJob` so `resumeIfActive` posts to this task's controller instead of
        // the `AppContext` default.
        execution.threadController = threadController
        execution.launchJob()
    }

    private fun runTask() {
        doRun()
    }

    lateinit var execution: TaskExecution

    override fun doCancel() {
        execution.cancel()
    }

    override fun doRetry(retry: Boolean) {
        pendingError = null
        wasDoneCalled = false
        startExecution()
    }

    override fun doStart() {
        startExecution()
    }

    open fun doRun() {}

    public override fun done() {

        threadController.post {
            markDoneAndFinish()
        }

    }

    override fun errorFinish(error: RsError) {
        // Example: `errorFinish` called inside `doRun` arrives with `executionOver` false and is
        // held; the same call after `onFinished` goes straight to the base.
        if(isFinished || executionOver) {
            super.errorFinish(error)
        }
        else {
            // Held until the running execution finishes
            pendingError = error
        }
    }

}
