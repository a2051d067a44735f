package app.forecast

import app.location.LocationController
import app.location.LocationQuery
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObservableValue

/**
 * Tells a location controller's weather listeners that the weather they show may be another:
 * the selection moved to another location, or the location's own info (its providers, station)
 * changed. [signal] carries DeltaEvents with a WeatherDelta, on the controller's thread.
 */
class LocationNotifier(private val location: LocationController) {
    private val signal = ObservableValue<Event>()

    /**
     * The weather is the landscape's: its loads are landscape tasks.
     */
    @JvmField
    var value = false
    private var disposed = false

    fun signal(): ObservableValue<Event> = signal

    /**
     * The selected location's info changed (main thread).
     */
    fun onLocationInfoChanged(delta: LocationQuery) {
        notifyLocationChanged()
    }

    /**
     * The selection changed (main thread); the weather listeners hear of it on the controller's
     * thread.
     */
    fun notifyLocationChanged() {
        location.getThreadController().post {
            if (disposed) return@post
            val delta = WeatherDelta()
            delta.changed = true
            signal.dispatch(DeltaEvent(Event.defaultType(), delta))
        }
    }

    fun dispose() {
        disposed = true
        signal.removeAll()
    }
}
