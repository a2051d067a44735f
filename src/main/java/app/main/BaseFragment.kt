package app.main

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * A fragment that keeps its disposed and paused state, and gets the activity's back, new-intent,
 * window-focus and post-resume calls forwarded by its host activity.
 */
open class BaseFragment : Fragment() {
    private var disposed = false
    private var paused = false

    fun isDisposed(): Boolean = disposed

    fun setDisposed(value: Boolean) {
        disposed = value
    }

    fun isPaused(): Boolean = paused

    fun setPaused(value: Boolean) {
        paused = value
    }

    /**
     * @return true if the press is handled
     */
    open fun onBackPressed(): Boolean = false

    open fun onNewIntent(intent: Intent) {}

    open fun onWindowFocusChanged(hasFocus: Boolean) {}

    open fun onPostResume() {}
}
