package app.forecast

import app.location.LocationController
import app.location.LocationQuery
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObservableValue
import weather.Weather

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

    /**
     * The weather now at the location (the current-weather record's): loaded once it has a time.
     */
    class CurrentWeather {
        val weather = Weather()

        /** When it was observed (GMT ms); 0 until loaded. */
        var time = 0L

        fun isLoaded(): Boolean = time != 0L
    }

    val current = CurrentWeather()
    private var disposed = false

    /**
     * Switches for the location's updates: weather changes are told only while weather updates
     * are on; the moment's updates follow the moment watcher.
     */
    val weatherWatcher = Watcher()
    val momentWatcher = Watcher()

    class Watcher {
        var isUpdatesEnabled = true
            private set

        fun setUpdatesEnabled(value: Boolean) {
            isUpdatesEnabled = value
        }
    }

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
            if (disposed || !weatherWatcher.isUpdatesEnabled) return@post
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
