package t5

import android.os.Handler
import android.os.Looper
import rs.core.event.ObservableValue

/**
 * Ticks every [delay] ms on the thread that started it, [repeatCount] times, then stops.
 */
class Timer(private var delay: Long, private var repeatCount: Int) {
    val onTick = ObservableValue<Timer>()
    val tickSignal: ObservableValue<Timer>
        get() = onTick
    private var handler: Handler? = null
    private var count = 0

    private val tick = object : Runnable {
        override fun run() {
            count++
            val done = count >= repeatCount
            if (!done) {
                handler?.postDelayed(this, delay)
            } else {
                handler = null
            }
            onTick.dispatch(this@Timer)
        }
    }

    @get:JvmName("isRunningValue")
    val isRunning: Boolean
        get() = handler != null

    fun isRunning(): Boolean = isRunning

    fun start() {
        if (handler != null) return
        count = 0
        val h = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        handler = h
        h.postDelayed(tick, delay)
    }

    /**
     * Stops the timer and starts its tick count again.
     */
    fun reset() {
        stop()
        count = 0
    }

    /**
     * Stops the timer; its next start ticks after [delayMs].
     */
    fun setDelay(delayMs: Long) {
        delay = delayMs
    }

    fun setRepeatCount(count: Int) {
        repeatCount = count
    }

    fun restartIn(delayMs: Long) {
        stop()
        delay = delayMs
    }

    fun stop() {
        handler?.removeCallbacks(tick)
        handler = null
    }
}
