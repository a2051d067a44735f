/*
 * Counts the display's frame callbacks and, in debug runs only, writes the rate into a TextView
 * added to main_content about once a second. start() adds the view and posts the first callback,
 * each callback reposts itself while running, and dispose() stops the loop and removes the view.
 */
package stage

import android.view.Choreographer
import android.widget.TextView
import app.core.DebugFlags
import app.main.MainFragment
import yo.app.R

/**
 * In debug runs, shows the main screen's frames per second in a corner, counted from the
 * display's frame callbacks once a second.
 */
class FpsViewController(private val fragment: MainFragment) {
    private var textView: TextView? = null
    private var frames = 0
    private var since = 0L
    private var running = false

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // The flag keeps a callback that is already queued from counting or reposting after
            // dispose.
            if (!running) return
            frames++
            val elapsed = frameTimeNanos - since
            // Multiplying before dividing keeps the integer result: 61 frames over 1_016_000_000
            // ns gives 60.
            if (elapsed >= 1_000_000_000L) {
                textView?.text = "fps " + (frames * 1_000_000_000L / elapsed)
                frames = 0
                since = frameTimeNanos
            }
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    fun start() {
        if (!DebugFlags.isDebug) return
        val layout = fragment.requireView().findViewById<android.view.ViewGroup>(R.id.main_content)!!
        val view = TextView(fragment.requireContext())
        layout.addView(view)
        textView = view
        running = true
        // The count starts on System.nanoTime, the clock that frameTimeNanos uses.
        since = System.nanoTime()
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun dispose() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        textView?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        textView = null
    }
}
