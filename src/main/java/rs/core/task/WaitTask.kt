package rs.core.task

/**
 * Finishes when the task it waits for finishes (at once when that one has finished already); a
 * target not started yet is waited for too.
 */
class WaitTask(private val target: Task2) : Task2() {
    private val onTargetFinish = { _: TaskEvent -> done() }

    override fun doStart() {
        if (target.isFinished) {
            done()
            return
        }
        target.onFinishSignal.add(onTargetFinish)
    }

    override fun doFinish(e: TaskEvent) {
        target.onFinishSignal.remove(onTargetFinish)
    }
}
