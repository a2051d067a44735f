/*
 * Relays the result of the composite task's error event back to the child's held error event, on
 * the child's thread, clearing the composite's error first when the result says cleared.
 */
package rs.core.task

class ChildErrorCallback(
    private val task: CompositeTask,
    private val childTask: Task2,
    private val childEvent: TaskEvent
) :
    TaskEvent.Callback {
    override fun onResult(cleared: Boolean, done: Boolean) {
        if (cleared) {
            task.error = null
        }
        childTask.threadController.execute {
            checkNotNull(childEvent.callback).onResult(cleared, done)
        }
    }

}
