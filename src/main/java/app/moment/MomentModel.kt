/*
 * Holds one moment's time, weather state and the updaters derived from it, and turns their changes
 * into one batched change event. Changes are recorded as flags in a pending MomentDelta;
 * getPendingDelta() creates it on demand and invalidates the Validator, which later runs
 * validate(). validate() updates the weather updater, sun/moon controller and day in that order,
 * then dispatches the delta through changeEvent and onChange and drops it. setAttached() switches
 * all listeners and children together.
 */
package app.moment

import app.core.AppContext
import app.location.LocationController
import app.location.RefreshFlags
import app.time.WorldTime
import app.weather.WeatherState
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.severe
import rs.core.task.Task2 as Task
import rs.core.thread.ThreadController
import rs.core.thread.Validator

class MomentModel(var location: LocationController, private val name: String) {
    private var pendingDelta: MomentDelta? = null
    private var lastEvent: DataEvent? = null
    private var validateTask: Task? = null
    private var attached: Boolean = false
    var changeEvent: ObservableValue<DataEvent?> = ObservableValue<DataEvent?>()
    /** The same changes as changeEvent, for listeners of any event. */
    val onChange = ObservableValue<DataEvent>()

    val moment = WorldTime()

    val momentWeather = WeatherState()
    val momentUpdater = MomentWeatherUpdater(this, momentWeather)
    val sunMoonController = SunMoonController(this)
    val momentDay = MomentDay(this)

    /** The day's weather and season, under the name the promo uses. */
    val weather: MomentDay
        get() = momentDay

    /**
     * Taken from a counter shared by all instances and used in the validator name and log
     * messages.
     */
    private var serial: Long = ++instanceCounter
    private val validator: Validator
    private val thread: ThreadController?

    private val locationListener = object : EventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            // Sent moving state and value are copied into the moment only for full or info
            // refreshes with sent info present; any weather refresh marks everything and weather
            // as changed.
            val delta = value.data as RefreshFlags
            if ((delta.refreshAll || delta.refreshInfo) && location.sentInfo != null) {
                moment.setSentMoving(location.isSentMoving)
                moment.setSentValue(location.sentValue)
                moment.update()
                getPendingDelta().location = delta
            }

            if (delta.refreshWeather != null) {
                getPendingDelta().all = true
                getPendingDelta().weather = true
            }
        }
    }


    init {
        thread = AppContext.currentThread()

        validator =
            Validator(::validate, "MomentModel.validate(), name=$name, uin=$serial")

        // Must run after validator is assigned, because enabling the children calls
        // getPendingDelta(), which invalidates it.
        setAttached(true)
    }


    private fun validate() {
        if (thread != AppContext.currentThread()) severe("Thread mismatch")
        momentUpdater.validate()

        sunMoonController.validate()
        momentDay.validate()

        /**
         * Dispatch the accumulated delta as a change event.
         */
        val delta = pendingDelta
        // With no pending delta it logs and skips dispatch; the children were still validated
        // above.
        if (delta == null) {
            severe("MomentModel.validate(), delta is null, uin=$serial")
            return
        }

        val event = DataEvent(Event.defaultType(), delta)
        lastEvent = event
        // Cleared before dispatch, so changes made by listeners start a new delta and another
        // validation.
        pendingDelta = null
        changeEvent.dispatch(event)
        onChange.dispatch(event)
    }


    fun scheduleValidate() {
        validator.invalidate()
    }


    fun dispose() {
        validateTask?.cancel()
        validateTask = null
        changeEvent.removeAll()
        onChange.removeAll()
        setAttached(false)
        validator.cancel()
        validator.dispose()
        momentUpdater.dispose()
        momentWeather.dispose()
        sunMoonController.stop()
        momentDay.dispose()
    }


    fun requestRefresh() {
        getPendingDelta().all = true
    }

    /** The moment changed: all is sent again at the next commit(). */
    fun invalidate() = requestRefresh()

    fun commit() = scheduleValidate()

    val day: MomentDay
        get() = momentDay


    fun isDay(): Boolean = !isSunBelowHorizon()

    fun isSunBelowHorizon(): Boolean {
        return sunMoonController.isSunBelowHorizon()
    }


    /**
     * Must run on the location's thread. Every call invalidates the validator, even when the delta
     * already exists.
     */
    fun getPendingDelta(): MomentDelta {
        location.getThreadController().checkThread()
        var delta = pendingDelta
        if (delta == null) {
            delta = MomentDelta()
            pendingDelta = delta
        }

        validator.invalidate()

        return delta
    }


    /**
     * Attaching copies sent location state into the moment, enables the children and the location
     * listener, and marks everything changed; detaching disables them and removes the listener.
     */
    fun setAttached(value: Boolean) {
        if (attached == value) return
        attached = value
        if (value && location.sentInfo != null) {
            moment.setSentMoving(location.isSentMoving)
            moment.setSentValue(location.sentValue)
            moment.update()
        }

        momentUpdater.setEnabled(value)
        sunMoonController.setRunning(value)
        momentDay.setEnabled(value)
        if (!value) {
            location.onChange.remove(locationListener)
            return
        }

        location.onChange.add(locationListener)
        getPendingDelta().all = true
    }


    override fun toString(): String {
        return "Moment...\n" + moment.toString() + "\nMomentWeather...\n" + momentWeather.toString() + "\n"
    }

    companion object {
        private var instanceCounter = 0L
    }
}
