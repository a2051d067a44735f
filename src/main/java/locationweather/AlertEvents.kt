package locationweather

import rs.core.event.Event
import rs.core.event.ObservableValue

/**
 * Tells, on the location controller's thread, that the weather now at the location changed, and
 * with it what the weather alerts are read against.
 */
class AlertEvents {
    val changeEvent = ObservableValue<Event>()
}
