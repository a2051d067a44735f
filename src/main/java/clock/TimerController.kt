/*
 * Call setDelay before start; the default delay of 0 ticks on the next loop pass. dispose cancels
 * a pending tick.
 */
package clock

import android.os.Handler
import android.os.Looper
import rs.core.event.Signal

/** Ticks once after the delay set, on the main looper. */
class TimerController {
    val onTick = Signal()
    private val handler = Handler(Looper.getMainLooper())
    private var delay = 0L
    private val tick = Runnable { onTick.dispatch() }

    fun setDelay(ms: Long) {
        delay = ms
    }

    fun start() {
        // Each start drops the pending tick first, so repeated starts restart the countdown and
        // only one tick stays pending.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, delay)
    }

    fun dispose() {
        handler.removeCallbacks(tick)
    }
}
