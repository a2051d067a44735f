package rs.core.task

/**
 * The work of a TaskExecution: onRun off the controller thread, then onFinished on it.
 */
abstract class ExecutionRunnable {
    abstract fun onRun()

    abstract fun onFinished()

    fun runOnce() = onRun()

    fun runIteration() = onFinished()
}
