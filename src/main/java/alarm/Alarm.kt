package alarm

/**
 * An alarm of the alarm clock, by its id.
 */
class Alarm(val id: Int, val label: String = "")
