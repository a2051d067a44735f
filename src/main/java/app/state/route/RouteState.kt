/*
 * Keeps the current route string and a held world moment, and dispatches a WidgetMomentChangeEvent
 * through events whenever either changes. update stores both, then arms two one-shot timers: the
 * short one when the moment is not live, which on tick clears values and makes the moment live
 * again, and the long one when the route is not "#home", which on tick returns to "#home" with
 * that location's time scale. The values map is shared state that both timer paths clear.
 */
package app.state.route

import android.util.SparseIntArray
import app.location.LocationId
import app.tasks.Host
import app.tasks.WidgetMomentChangeEvent
import t5.Timer as UpdateTimer
import app.time.WorldTime
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue

class RouteState {
    var route: String? = "#home"
        private set

    val moment: WorldTime = WorldTime()
    var events = ObservableValue()
    /**
     * Indexes that were never set, or were cleared by a timer, read as 0 through getValue.
     */
    private val values = SparseIntArray()

    private val homeListener: (UpdateTimer) -> Unit = { _ ->
        resetValues()
    }

    private val resetListener: (UpdateTimer) -> Unit = { _ ->
        homeReset()
    }

    private var shortTimer: UpdateTimer = UpdateTimer(60000, 1)
    private var longTimer: UpdateTimer

    /**
     * Each listener is attached once here, and update later only resets, starts or stops the
     * timers.
     */
    init {
        shortTimer.onTick.add(homeListener)
        longTimer = UpdateTimer(120000, 1)
        longTimer.onTick.add(resetListener)
    }

    /** The moment changes, as a moment's hosts (the wallpaper) listen to them. */
    @Suppress("UNCHECKED_CAST")
    val onMomentChange: rs.core.event.ObservableValue<WidgetMomentChangeEvent>
        get() = events as rs.core.event.ObservableValue<WidgetMomentChangeEvent>

    /** [locationId] with [moment] become the route, and its hosts hear of it. */
    fun register(locationId: String, moment: WorldTime) = update(locationId, moment)

    fun getValue(index: Int): Int {
        return values.get(index, 0)
    }

    fun setValue(index: Int, value: Int) {
        values.put(index, value)
    }

    private fun notifyChanged() {
        val event = WidgetMomentChangeEvent(route, moment)
        events.dispatch(event)
    }

    private fun homeReset() {
        // When already home, this returns without clearing values or notifying hosts a second
        // time.
        if (route == "#home") return
        route = "#home"
        // The home location's timeScale is applied to the moment before it is set live and hosts
        // are told.
        val location = LocationId.getOrThrow(Host.model.locationManager.resolveId(route)!!)
        values.clear()
        moment.setTimeScale(location.timeScale)
        moment.setLive()
        notifyChanged()
    }

    private fun resetValues() {
        values.clear()
        moment.setLive()
        notifyChanged()
    }

    /**
     * The parameter shadows the field, so the incoming moment is assigned into the held val
     * instance rather than replacing it.
     */
    fun update(value: String?, moment: WorldTime) {
        route = value
        this.moment.assign(moment)

        notifyChanged()
        // A non-live moment restarts the short countdown, and reset before start gives each update
        // a full wait.
        if (!moment.isLive()) {
            shortTimer.reset()
            shortTimer.start()
        } else if (shortTimer.isRunning()) {
            shortTimer.stop()
        }
        // Any other route, including null, restarts the long countdown back to "#home".
        if (value != "#home") {
            longTimer.reset()
            longTimer.start()
        } else if (longTimer.isRunning()) {
            longTimer.stop()
        }
    }

    companion object {
    }
}
