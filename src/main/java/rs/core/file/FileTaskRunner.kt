package rs.core.file

import rs.core.task.Task2

/**
 * Runs the app's file tasks (purges, moves) one after another, in the order they were started.
 */
class FileTaskRunner {
    private val queue = ArrayDeque<Task2>()
    private var current: Task2? = null

    fun start(task: Task2) {
        queue.addLast(task)
        startNext()
    }

    private fun startNext() {
        if (current != null) return
        val task = queue.removeFirstOrNull() ?: return
        current = task
        task.onFinishSignal.add { _ ->
            current = null
            startNext()
        }
        task.start()
    }

    companion object {
        @JvmField
        val instance = FileTaskRunner()
    }
}
