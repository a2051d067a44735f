package rs.core.task

import rs.core.event.Event

/**
 * A weather load task has begun.
 */
class WeatherTaskEvent(val task: Task2) : Event("newTask")
