/*
 * Checks tasks whose work runs on the app's executor. Each test starts a task, pumps the main
 * looper with runMainUntil until it is finished, then reads the outcome. Work records the thread
 * its doRun ran on, and the tests compare that thread and the finish listener's thread with the
 * main looper's thread.
 */
package rs.core.task

import android.os.Looper
import app.core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.RsError
import testutil.runMainUntil

@RunWith(RobolectricTestRunner::class)
class ExecutableTaskTest {

    /**
     * With fail set, doRun still records its thread before calling errorFinish, so the run itself
     * completes before the task ends in error.
     */
    class Work(private val fail: Boolean = false) : ExecutableTask(AppContext.getExecutor()) {
        var runThread: Thread? = null
        override fun doRun() {
            runThread = Thread.currentThread()
            if (fail) errorFinish(RsError("error", "failed"))
        }
    }

    @Test
    fun runsOffMainThreadAndFinishesOnItsController() {
        val task = Work()
        var finishThread: Thread? = null
        // The listener records its own thread, so the test can see where the finish signal is
        // dispatched.
        task.onFinishSignal.add { finishThread = Thread.currentThread() }
        task.start()
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
        // The work must run on a thread other than the main thread, while the finish listener must
        // run on the main thread.
        assertNotSame(Looper.getMainLooper().thread, task.runThread)
        assertSame(Looper.getMainLooper().thread, finishThread)
    }

    @Test
    fun errorFromWorkFinishesTaskAfterItsRun() {
        val task = Work(fail = true)
        task.start()
        runMainUntil { task.isFinished }
        assertEquals("error", task.error?.errorId)
    }

    @Test
    fun parallelExecutableChildrenAllFinish() {
        val composite = CompositeTask()
        // Four independent Work children are added to one CompositeTask; the test expects the
        // composite and every child to succeed.
        val children = List(4) { Work() }
        children.forEach { composite.add(it) }
        composite.start()
        runMainUntil { composite.isFinished }
        assertTrue(composite.isSuccess)
        assertTrue(children.all { it.isSuccess })
    }
}
