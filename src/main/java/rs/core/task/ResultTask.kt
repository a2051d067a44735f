package rs.core.task

import app.core.AppContext

/**
 * An ExecutableTask on the app's executor whose doRun produces a result.
 */
abstract class ResultTask : ExecutableTask(AppContext.getExecutor()) {
    abstract fun getResult(): Any?
}
