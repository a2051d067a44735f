package rs.core.task

/**
 * Finishes when the task it waits for finishes (at once when that one has finished already or
 * there is none, e.g. a load task cleared once done); a target not started yet is waited for too.
 */
class WaitTask(private val target: Task2?) : Task2() {
    private val onTargetFinish = { _: TaskEvent -> done() }
    private var startsTarget = false

    /**
     * Waits [delayMs] milliseconds.
     */
    constructor(delayMs: Long) : this(DelayTask(delayMs)) {
        startsTarget = true
    }

    override fun doStart() {
        if (startsTarget) target?.start()
        if (target == null || target.isFinished) {
            done()
            return
        }
        target.onFinishSignal.add(onTargetFinish)
    }

    override fun doFinish(e: TaskEvent) {
        target?.onFinishSignal?.remove(onTargetFinish)
        if (startsTarget) target?.cancel()
    }
}
