package i5

import android.os.Handler
import android.os.Looper

/**
 * Runs [onRetry] again after a failure, waiting longer after each failure in a row (5 s, doubling,
 * up to 5 min); stop() cancels a pending retry and starts the waits again from the shortest.
 */
class RetryHelper(private val onRetry: () -> Unit) {
    var name = "RetryHelper"
    private var enabled = false
    private var delayMs = FIRST_DELAY_MS
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val retry = Runnable { onRetry() }

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) handler.removeCallbacks(retry)
    }

    fun scheduleRetry() {
        if (!enabled) return
        handler.removeCallbacks(retry)
        handler.postDelayed(retry, delayMs)
        delayMs = minOf(delayMs * 2, MAX_DELAY_MS)
    }

    fun stop() {
        handler.removeCallbacks(retry)
        delayMs = FIRST_DELAY_MS
    }

    companion object {
        private const val FIRST_DELAY_MS = 5000L
        private const val MAX_DELAY_MS = 5 * 60 * 1000L
    }
}
