package rs.core.task

import t5.Timer

/**
 * Runs [task] for at most [timeoutMs]: it finishes when the task does, or at the timeout, when the
 * task is cancelled.
 */
class TimeoutTask(private val timeoutMs: Long, private val task: Task2) : CompositeTask() {
    private var timer: Timer? = null

    constructor(timeoutMs: Int, task: Task2) : this(timeoutMs.toLong(), task)

    override fun doInit() {
        val timer = Timer(timeoutMs, 1)
        timer.onTick.add { if (task.isRunning) task.cancel() }
        this.timer = timer
        add(task, true)
        timer.start()
    }

    override fun doFinish(e: TaskEvent) {
        timer?.stop()
        super.doFinish(e)
    }
}
