package app.time

import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObservableValue

/**
 * Watches a moment and tells [onDayChange] when its date moves to another day: at the moment's
 * changes, and every [TICK_MS] (a live moment's date moves with the clock).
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

    private val timer = t5.Timer(TICK_MS, Int.MAX_VALUE)

    init {
        moment.onChange.add(listener)
        timer.onTick.add { listener.onEvent(Event("tick")) }
        timer.start()
    }

    fun dispose() {
        timer.stop()
        moment.onChange.remove(listener)
        onDayChange.removeAll()
    }

    companion object {
        const val TICK_MS = 5000L
    }
}
