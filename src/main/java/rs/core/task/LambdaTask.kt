package rs.core.task

/**
 * Runs its block when started, then finishes.
 */
class LambdaTask(private val block: () -> Unit) : Task2() {
    override fun doStart() {
        block()
        done()
    }
}
