package rs.core.task

/**
 * Finishes when the task it waits for finishes (at once when that one is no longer running).
 */
class WaitTask(private val target: Task2) : Task2() {
    private val onTargetFinish = { _: TaskEvent -> done() }

    override fun doStart() {
        if (!target.isRunning) {
            done()
            return
        }
        target.onFinishSignal.add(onTargetFinish)
    }

    override fun doFinish(e: TaskEvent) {
        target.onFinishSignal.remove(onTargetFinish)
    }
}
