package rs.core.task

/**
 * Stands in a composite for a task run elsewhere: it finishes when [target] does, with its error.
 * A watcher only waits for a target its owner starts; otherwise the wrapper starts it.
 */
class TaskWrapper(private val target: Task2) : Task2() {
    private var watcher = false

    fun setWatcher(value: Boolean) {
        watcher = value
    }

    /** The target's own retry, from its finish event with an error. */
    private var targetRetry: TaskEvent.RetryCallback? = null

    private val onTargetFinish = { e: TaskEvent ->
        targetRetry = e.retry
        val error = target.error
        if (error != null) errorFinish(error) else done()
    }

    override fun doStart() {
        if (target.isFinished) {
            onTargetFinish(TaskEvent("finish"))
            return
        }
        target.onFinishSignal.add(onTargetFinish)
        if (!watcher && !target.isRunning) target.start()
    }

    /** An answer to this wrapper's error that asks to try again runs the target again. */
    override fun doRetry(manual: Boolean) {
        targetRetry?.retry(true, manual)
    }

    override fun doFinish(e: TaskEvent) {
        target.onFinishSignal.remove(onTargetFinish)
    }
}
