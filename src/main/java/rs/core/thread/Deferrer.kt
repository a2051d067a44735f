package rs.core.thread

/**
 * Runs blocks later on its thread (each in a post of its own); reset() drops the blocks deferred
 * before it that have not run yet.
 */
class Deferrer(private val thread: ThreadController) {
    private var generation = 0

    fun reset() {
        generation++
    }

    fun defer(block: () -> Unit) {
        val deferredIn = generation
        thread.post { if (deferredIn == generation) block() }
    }
}
