package rs.core.task

import app.core.AppContext

/**
 * A task whose work ([doRun]) runs on the app's executor; [action] is what the work came to (true
 * when it did what it was for).
 */
abstract class ActionTask : ExecutableTask(AppContext.getExecutor()) {
    open var action = false
}
