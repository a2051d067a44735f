package app.tasks

import android.app.Application
import app.core.AppContext
import yo.widget.WidgetController

/**
 * Tells downloads whether the app is in the background, from the activities' lifecycle, and the
 * placed widgets when it goes there or comes back.
 */
class ApplicationBackgroundMonitor {
    private val tracker = ActivityLifecycleTracker()

    val background: Boolean
        get() = tracker.state == ActivityLifecycleTracker.STATE_BACKGROUND

    fun start() {
        tracker.lifecycleListeners.add { WidgetController.setBackground(background) }
        (AppContext.getContext().applicationContext as Application).registerActivityLifecycleCallbacks(tracker)
    }

    /**
     * The app state a request reports: "landscape/foreground", "visible" or "background".
     */
    fun getState(): String = tracker.stateName(tracker.state)
}
