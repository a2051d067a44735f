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

    private val onTargetFinish = { _: TaskEvent ->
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

    override fun doFinish(e: TaskEvent) {
        target.onFinishSignal.remove(onTargetFinish)
    }
}
