package uh

import android.content.Context
import rs.core.log

/**
 * Tells of a sharp temperature change, run in the app's process when background workers are off
 * (with workers the "temperature_change_check" work is cancelled instead).
 */
class TemperatureLeapNotificationController(private val context: Context) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        log("TemperatureLeapNotificationController", "start()")
    }
}
