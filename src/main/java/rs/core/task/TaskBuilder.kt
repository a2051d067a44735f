/*
 * A TaskBuilder returns a task to run, or null when it has none.
 */
package rs.core.task

fun interface TaskBuilder {
    fun build(): Task2?
}
