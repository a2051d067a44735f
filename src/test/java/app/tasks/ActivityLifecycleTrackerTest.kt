/*
 * Drives an ActivityLifecycleTracker through activity callbacks in two ways: once registered on
 * the application while Robolectric moves a real activity through its lifecycle, and once by
 * calling the callbacks by hand on an unregistered tracker. The first test counts listener calls
 * along the way; the second feeds unpaired and repeated callbacks to see which are tolerated and
 * which throw.
 */
package app.tasks

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityLifecycleTrackerTest {
    @Test
    fun followsTheActivityIntoTheForegroundAndBackToTheBackground() {
        val tracker = ActivityLifecycleTracker()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker)
        var changes = 0
        tracker.lifecycleListeners.add { changes++ }

        // setup() runs create, start and resume, so the tracker reaches its foreground state
        // before the first assert.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(ActivityLifecycleTracker.STATE_LANDSCAPE, tracker.state)

        controller.pause().stop()
        assertEquals(ActivityLifecycleTracker.STATE_BACKGROUND, tracker.state)
        // background -> visible -> foreground -> visible -> background
        assertEquals(4, changes)
    }

    @Test
    fun unpairedCallbacksAreReportedOrRejected() {
        // Not registered, so only the direct calls below move this tracker; the activity is built
        // but never created.
        val tracker = ActivityLifecycleTracker()
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        // A pause without a resume is reported and not counted.
        tracker.onActivityPaused(activity)
        assertEquals(ActivityLifecycleTracker.STATE_BACKGROUND, tracker.state)

        // The last stop while still resumed clears the resumes instead of failing the state check.
        tracker.onActivityStarted(activity)
        tracker.onActivityResumed(activity)
        tracker.onActivityStopped(activity)
        assertEquals(ActivityLifecycleTracker.STATE_BACKGROUND, tracker.state)

        // A second stop, with no start left to match it, throws instead of being reported.
        assertThrows(RuntimeException::class.java) { tracker.onActivityStopped(activity) }
    }
}
