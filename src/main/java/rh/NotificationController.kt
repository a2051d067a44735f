package rh

import android.content.Context
import rs.core.log

/**
 * The weather notifications run in the app's process, used when background workers are off
 * (w5.Features.useWorkers).
 */
class NotificationController(private val context: Context) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        log("NotificationController", "start()")
    }
}
