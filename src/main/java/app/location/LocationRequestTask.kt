/*
 * Resolves a LocationInfo through GeoLocationMonitor. With cachedLocationAllowed and a known last
 * info, it finishes at once. Otherwise it registers with the monitor, waits for onLocationResult,
 * and fails with a "timeout" error after timeoutMs (5000 by default). doFinish stops the timer and
 * unregisters, except after the cached path, which set up neither.
 */
package app.location

import app.core.AppContext
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent
import t5.Timer as UpdateTimer

class LocationRequestTask(private val monitor: GeoLocationMonitor) : Task2() {
    @JvmField
    var locationInfo: LocationInfo? = null
    @JvmField
    var cachedLocationAllowed = false
    @JvmField
    var timeoutMs = 5 * 1000L
    private var timeoutTimer: UpdateTimer? = null
    private var finishedFromCache = false
    private val timeoutListener = object : EventListener<UpdateTimer> {
        override fun onEvent(value: UpdateTimer) {
            if (GeoLocationMonitor.debug) p("GeoLocationMonitor.onTimeOut()")
            val e = RsError("Error", "timeout")
            errorFinish(e)
        }
    }

    init {
        setName("GeoLocationRequestTask()")
    }

    private fun requestLocation() {
        // This path skips the timer and addTask, which is why doFinish returns early when
        // finishedFromCache is set.
        if (cachedLocationAllowed && monitor.getLastLocationInfo() != null) {
            locationInfo = monitor.getLastLocationInfo()
            finishedFromCache = true
            done()
            return
        }
        // The timer ticks once, after timeoutMs, and then fails the task.
        val timer = UpdateTimer(timeoutMs, 1)
        timer.onTick.add(timeoutListener)
        timer.start()
        timeoutTimer = timer
        monitor.addTask(this)
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)

        if (finishedFromCache) return

        timeoutTimer?.let {
            val timer = it
            timer.onTick.remove(timeoutListener)
            timer.stop()
            timeoutTimer = null
        }

        monitor.removeTask(this)
    }

    override fun doStart() {
        // The task must be started on the main thread.
        AppContext.mainThreadController.checkThread()
        if (GeoLocationMonitor.debug) p("LocationRequestTask.doStart()")
        requestLocation()
    }

    /**
     * An error takes priority; otherwise the given info, possibly null, is stored and the task
     * completes.
     */
    fun onLocationResult(locationInfo: LocationInfo?, error: RsError?) {
        if (error != null) {
            errorFinish(error)
            return
        }
        this.locationInfo = locationInfo
        done()
    }
}
