package app.tasks

import android.app.Application
import app.core.AppContext

/**
 * Tells downloads whether the app is in the background, from the activities' lifecycle.
 */
class ApplicationBackgroundMonitor {
    private val tracker = ActivityLifecycleTracker()

    val background: Boolean
        get() = tracker.state == ActivityLifecycleTracker.STATE_BACKGROUND

    fun start() {
        (AppContext.getContext().applicationContext as Application).registerActivityLifecycleCallbacks(tracker)
    }

    /**
     * The app state a request reports: "landscape/foreground", "visible" or "background".
     */
    fun getState(): String = tracker.stateName(tracker.state)
}
