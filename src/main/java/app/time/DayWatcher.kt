package app.time

import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObservableValue

/**
 * Watches a moment and tells [onDayChange] when its date moves to another day.
 */
class DayWatcher(private val moment: WorldTime) {
    val onDayChange = ObservableValue<Any?>(null)
    private var day = Settings.startOfDay(moment.date)

    private val listener = EventListener<Event> {
        val newDay = Settings.startOfDay(moment.date)
        if (newDay != day) {
            day = newDay
            onDayChange.dispatch(null)
        }
    }

    init {
        moment.onChange.add(listener)
    }

    fun dispose() {
        moment.onChange.remove(listener)
        onDayChange.removeAll()
    }
}
