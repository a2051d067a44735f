/*
 * An event of type "taskStarted" that carries the task it concerns.
 */
package rs.core.task

import rs.core.event.Event

class TaskStartedEvent(val task: Task2) : Event("taskStarted")
