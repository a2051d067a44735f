package rs.core.task

/**
 * Hands a caller the task to wait on before it may use what the task loads.
 */
class AsyncTaskAccess(val task: Task2)
