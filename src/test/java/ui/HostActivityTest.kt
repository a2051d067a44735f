/*
 * Checks that a HostActivity holds back its content until the task behind its AsyncTaskAccess
 * finishes. The companion's gate must be assigned before the activity is built, because
 * RootScreenActivity's constructor reads it. The test finishes the gate by hand and pumps the main
 * looper until the main layout appears.
 */
package ui

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.core.task.AsyncTaskAccess
import rs.core.task.Task2
import testutil.runMainUntil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    class RootScreenActivity : HostActivity(AsyncTaskAccess(gate)) {
        /**
         * doCreate inflates the root layout; doDestroy only sets this flag, so the test can see
         * that teardown reached it.
         */
        var destroyed = false

        override fun doCreate(savedInstanceState: Bundle?) {
            setContentView(R.layout.mobile_root_fragment)
        }

        override fun doDestroy() {
            destroyed = true
        }
    }

    @Test
    fun mainScreenLayoutInflatesOnceTheModelAccessTaskFinishes() {
        gate = Task2()
        val controller = Robolectric.buildActivity(RootScreenActivity::class.java)
        val activity = controller.get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        controller.setup()
        // Right after setup the gate is still unfinished, so the layout has not been inflated yet.
        assertNull(activity.findViewById(R.id.main))

        gate.done()
        runMainUntil { activity.findViewById<View>(R.id.main) != null }
        assertTrue(activity.findViewById<View>(R.id.main_content) is RelativeLayout)
        val splash = activity.findViewById<View>(R.id.splash_view)
        // The splash content must be a direct child of the splash view.
        assertEquals(splash, activity.findViewById<View>(R.id.splash_view_content)?.parent)
        for (id in listOf(R.id.splash_view, R.id.progress_view, R.id.location_search_fragment, R.id.test_fragment_container,
                R.id.landscape_edit_fragment, R.id.landscape_organizer_container)) {
            assertTrue(activity.findViewById<View>(id) != null)
        }

        // Running the lifecycle through to destroy must reach doDestroy.
        controller.pause().stop().destroy()
        assertTrue(activity.destroyed)
    }

    companion object {
        /**
         * Kept in the companion so the constructor, which Robolectric calls with no arguments, can
         * reach it.
         */
        lateinit var gate: Task2
    }
}
