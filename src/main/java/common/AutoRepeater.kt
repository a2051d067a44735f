package common

import android.os.Handler
import android.os.Looper

/**
 * Runs [action] once after [delayMs] on each start() while it is enabled; a start while a run is
 * pending is dropped. Used to retry a failed load by itself.
 */
class AutoRepeater(private val delayMs: Long, private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var enabled = false
    private var pending = false
    private val runnable = Runnable {
        pending = false
        if (enabled) {
            action()
        }
    }

    constructor(action: () -> Unit) : this(5000L, action)

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value && pending) {
            handler.removeCallbacks(runnable)
            pending = false
        }
    }

    fun start() {
        if (!enabled || pending) {
            return
        }
        pending = true
        handler.postDelayed(runnable, delayMs)
    }
}
