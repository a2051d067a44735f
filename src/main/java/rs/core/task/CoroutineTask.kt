package rs.core.task

import kotlinx.coroutines.CoroutineScope

/**
 * Makes block the doRun work of an ExecutableTask built on scope.
 */
class CoroutineTask(private val block: () -> Unit, scope: CoroutineScope) : ExecutableTask(scope) {
    override fun doRun() = block()
}
