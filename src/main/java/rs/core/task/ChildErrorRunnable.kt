/*
 * Runs when the composite's error event is released: it reads whether that event was handled, then
 * on the child's thread copies that flag onto the child's held event and releases it.
 */
package rs.core.task

import app.core.GlCallback

class ChildErrorRunnable(
    private val errorEvent: TaskEvent,
    private val childTask: Task2,
    private val childEvent: TaskEvent
) : GlCallback {

    override fun run() {

        val completeChildEvent = { handled: Boolean ->
            if (handled) {
                childEvent.markHandled()
            }
            childEvent.release()
        }

        val handled = errorEvent.isHandled()
        childTask.threadController.execute {
            completeChildEvent(handled)
        }
    }
}
