package stage

import rs.core.task.CompositeTask
import rs.core.task.Task2

/**
 * The stage's shared resources; the preload task loads those registered (none yet: it finishes
 * at once).
 */
class StageResourceManager {
    fun createTask(): Task2 = createPreloadTask()

    fun createPreloadTask(): Task2 {
        val task = CompositeTask()
        task.name = "Stage resources"
        return task
    }
}
