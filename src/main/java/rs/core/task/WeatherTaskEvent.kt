package rs.core.task

/**
 * A weather load task has begun.
 */
class WeatherTaskEvent(val task: Task2)
