package app.tasks

import android.app.Activity
import org.junit.Assert.assertEquals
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

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(ActivityLifecycleTracker.STATE_LANDSCAPE, tracker.state)

        controller.pause().stop()
        assertEquals(ActivityLifecycleTracker.STATE_BACKGROUND, tracker.state)
        // background -> visible -> foreground -> visible -> background
        assertEquals(4, changes)
    }
}
