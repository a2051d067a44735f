package splash

import android.view.View
import rs.core.event.Signal

/**
 * Fades the splash view out; onFinish goes out when it is transparent.
 */
class SplashFadeOut(private val view: View) {
    val onFinish = Signal()

    fun start() {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction { onFinish.dispatch() }.start()
    }

    companion object {
        private const val DURATION_MS = 300L
    }
}
