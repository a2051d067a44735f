package rs.core.task

/**
 * A weather load task has begun.
 */
class WeatherTaskEvent(val task: Task2) : rs.core.event.Event(rs.core.event.Event.defaultType())
