/*
 * Keeps the sun and moon state for the moment's current time and sets the model's astro flag when
 * it goes stale. Location events, moment changes and timer ticks call invalidate(); the model's
 * validation then calls validate(), which recomputes once. A 5000 ms repeating timer exists only
 * while both running and active, and each tick also schedules the model's validation and flushes
 * the thread controller. sunMoonState is assigned in setRunning(true).
 */
package app.moment

import app.astro.SunAltitudes
import k5.SunMoonStateComputer
import app.core.AppContext
import text.util.CacheBuster
import t5.Timer as UpdateTimer
import app.time.WorldTime
import rs.core.event.DataEvent
import rs.core.event.EventListener

class SunMoonController(private val momentModel: MomentModel) {
    private var timer: UpdateTimer? = null
    private var active: Boolean = false
    lateinit var sunMoonState: SunMoonStateComputer.State

    private var validated: Boolean = false
    private var running: Boolean = false

    /**
     * Created on first use, not when the controller is constructed.
     */
    private val moonModel: SunMoonStateComputer by lazy { createMoonModel() }
    private var lastAltitude = Float.NaN


    private val momentListener: (rs.core.event.DeltaEvent) -> Unit = { invalidate() }


    private val dateListener = object : EventListener<rs.core.event.Event> {
        override fun onEvent(value: rs.core.event.Event) {
            invalidate()
        }
    }

    private val moonListener = object : EventListener<UpdateTimer> {
        override fun onEvent(value: UpdateTimer) {
            invalidate()
            momentModel.scheduleValidate()
            AppContext.threadController.flush()
        }
    }


    private fun createMoonModel() = SunMoonStateComputer()


    /**
     * Recomputes for the moment's GMT; when lastAltitude holds a number it replaces the sun
     * altitude. The timer restarts only while the moment is live, otherwise it stays stopped.
     */
    private fun updateMoonModel() {
        val info = momentModel.location.sentInfo ?: return
        val worldTime = momentModel.moment
        val moonModel = moonModel
        val n = worldTime.getGmt()
        moonModel.setTime(n)
        moonModel.compute(info.earthPosition)
        if (!java.lang.Float.isNaN(lastAltitude)) {
            sunMoonState.sun.altitude = lastAltitude.toDouble()
        }

        timer?.let { timer ->
            timer.stop()
            if (!momentModel.moment.isLive()) return
            timer.start()
        }

    }


    private fun updateTimer() {

        val shouldRun = running && active
        val timer1 = timer
        // Nothing to do when a timer exists exactly when it should run; otherwise it is created or
        // stopped and released.
        if ((timer1 != null) == shouldRun) return

        if (!shouldRun) {
            checkNotNull(timer1)
            timer1.onTick.removeListener(moonListener)
            timer1.stop()
            timer = null
            return
        }
        timer = UpdateTimer(5000L, Int.MAX_VALUE)
        timer!!.onTick.addListener(moonListener)
    }


    fun validate() {
        if (validated) return

        updateMoonModel()

        validated = true
    }


    fun stop() {
        setRunning(false)
    }


    /**
     * Validates first; reading sunMoonState throws unless setRunning(true) has assigned it.
     */
    fun isSunBelowHorizon(): Boolean {
        validate()
        return sunMoonState.sun.altitude < 0.0
    }


    /**
     * Reads the computer's state without validating first.
     */
    fun isMoonUp(): Boolean {
        return SunAltitudes.isAboveHorizon(moonModel.state.moon)
    }


    /**
     * False while the moon is up; otherwise true only when the sun's altitude lies strictly
     * between the civilianTwilight and sunsetWatchingStart values.
     */
    fun isSunsetWatching(): Boolean {
        val sun = moonModel.state.sun
        if (isMoonUp()) return false
        return sun.altitude < SunAltitudes.map.getValue("sunsetWatchingStart") && sun.altitude > SunAltitudes.map.getValue("civilianTwilight")
    }


    fun setRunning(value: Boolean) {
        if (running == value) return
        running = value
        updateTimer()

        if (!value) {
                momentModel.location.dispatcher.remove(momentListener)
                momentModel.moment.onChange.removeListener(dateListener)
            return
        }

        // Assigned before invalidate() and the listeners, so later validations can read it.
        sunMoonState = moonModel.state
        invalidate()
        momentModel.location.dispatcher.add(momentListener)
        momentModel.moment.onChange.addListener(dateListener)
    }


    /**
     * Marking the pending delta also schedules the model's validation.
     */
    fun invalidate() {
        validated = false
        momentModel.getPendingDelta().astro = true
    }


    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        updateTimer()
    }


    override fun toString(): String {
        if (!::sunMoonState.isInitialized) return "null"
        val sun = CacheBuster.indentText(sunMoonState.sun.toString())
        val moon = CacheBuster.indentText("" + sunMoonState.moon + "\nphase " + sunMoonState.moonPhase + "\ngrows " + sunMoonState.moonGrows)
        return "sun \n$sun\nmoon \n$moon"
    }

    companion object
}
