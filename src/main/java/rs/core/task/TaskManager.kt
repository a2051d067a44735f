package rs.core.task

/**
 * The tasks the app keeps a record of while they run; clear() forgets them.
 */
class TaskManager {
    private val tasks = ArrayList<Task2>()

    fun clear() {
        tasks.clear()
    }
}
