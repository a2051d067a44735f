package rs.core.task

import app.core.AppContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Waits delayMs, then runs task (when one is given) and finishes after it.
 */
class DelayTask @JvmOverloads constructor(private val delayMs: Long, private val task: Task2? = null) : CompositeTask() {
    /**
     * Both are added as "successive", so task starts only after Wait has finished the delay.
     */
    override fun doInit() {
        add(Wait(delayMs), false, "successive")
        addOrNot(task, false, "successive")
    }

    private class Wait(private val delayMs: Long) : Task2() {
        private var job: Job? = null

        override fun doStart() {
            job = AppContext.getExecutor().launch {
                delay(delayMs)
                // done() is posted to the task's thread controller, so the task finishes there
                // rather than on the executor.
                threadController.post { done() }
            }
        }

        /**
         * Cancelling the job stops the delay, so done() is never posted.
         */
        override fun doCancel() {
            job?.cancel()
        }
    }
}
