/*
 * Counts started and resumed activities from the platform's lifecycle callbacks and reduces the
 * two counters to one of three app-level states. Each counting callback adjusts a counter and then
 * calls updateState, which checks the counters, recomputes the state and fires lifecycleListeners
 * only when the state really changes. Pause and stop handle unbalanced callbacks by reporting them
 * through DebugFlags and adjusting the counters. Created, destroyed and save-state callbacks do
 * nothing.
 */
package app.tasks

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import app.core.DebugFlags
import rs.core.event.EventDispatcher

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    var lifecycleListeners = EventDispatcher()

    private var resumedCount = 0
    private var startedCount = 0

    private fun logDebug(s: String) {
        Log.d("ActivityLifecycle", s)
    }

    /**
     * Throws if either counter is negative. Otherwise listeners fire only when computeState gives
     * a new value, so callbacks that leave the state unchanged notify nobody.
     */
    private fun updateState() {
        if (resumedCount < 0) throw RuntimeException("resumed < 0")
        if (startedCount < 0) throw RuntimeException("started < 0")
        val newState: Int = computeState()
        if (state == newState) return
        state = newState
        logDebug("change, this.state=${stateName(state)}")
        lifecycleListeners.fire()
    }

    /**
     * A resumed activity wins over started ones. For example, started=2 and resumed=1 give
     * STATE_LANDSCAPE, started=1 and resumed=0 give STATE_VISIBLE, and both at zero give
     * STATE_BACKGROUND. A positive resumed count with nothing started fails the check.
     */
    private fun computeState(): Int {
        return when {
            startedCount == 0 && resumedCount == 0 -> STATE_BACKGROUND
            resumedCount > 0 -> {
                check(startedCount != 0) { "started=0 and resumed=$resumedCount" }
                STATE_LANDSCAPE
            }
            startedCount > 0 -> STATE_VISIBLE
            else -> throw IllegalStateException("started=$startedCount, resumed=$resumedCount")
        }

    }

    /**
     * Starts as background, which matches the zero counters.
     */
    var state: Int = STATE_BACKGROUND

    fun stateName(state: Int) = when (state) {
        STATE_LANDSCAPE -> "landscape/foreground"
        STATE_VISIBLE -> "visible"
        STATE_BACKGROUND -> "background"
        else -> throw IllegalStateException("Unexpected state=$state")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) {
        logDebug("paused, Activity=$activity")
        // A pause with no recorded resume is reported and not counted, so resumedCount stays at
        // zero.
        if (resumedCount == 0) {
            DebugFlags.report(
                "paused(), myResumed=0, model=${android.os.Build.MODEL}, manufacturer=${android.os.Build.MANUFACTURER}, A${android.os.Build.VERSION.RELEASE}"
            )
        } else {
            resumedCount--
        }
        updateState()
    }

    override fun onActivityResumed(activity: Activity) {
        logDebug("resumed, Activity=$activity")
        resumedCount++
        updateState()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        updateState()
        logDebug("started, Activity=$activity")
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        logDebug("stopped, Activity=$activity")
        // If the last started activity stops while resumes are still counted, the mismatch is
        // reported and resumedCount is reset to 0. Without the reset, computeState's check would
        // throw.
        if (startedCount == 0 && resumedCount > 0) {
            DebugFlags.reportWithDetails(
                "stopped(), started=0, resumed>0",
                "started=0 and resumed=$resumedCount, model=${android.os.Build.MODEL}, manufacturer=${android.os.Build.MANUFACTURER}, A${android.os.Build.VERSION.RELEASE}"
            )
            resumedCount = 0
        }
        updateState()
    }

    companion object {
        var STATE_LANDSCAPE = 1
        private var STATE_VISIBLE = 2
        var STATE_BACKGROUND = 3
    }
}
