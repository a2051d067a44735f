package rs.core.task

/**
 * A task without work of its own: it runs from start() until its owner calls done(). With restart
 * allowed it may be started again after it has finished, and a start while it runs (its owner has
 * already started it by adding it) is taken as that same run.
 */
class WaitScreenTask : Task2() {
    @set:JvmName("isRestartAllowedValue")
    var isRestartAllowed = false

    fun setRestartAllowed(value: Boolean) {
        isRestartAllowed = value
    }

    override fun start() {
        if (isRestartAllowed && isRunning) return
        super.start()
    }

    override fun doAfterFinish() {
        if (isRestartAllowed && !isCancelled) isFinished = false
    }
}
