package rs.core.task

import android.os.HandlerThread
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.RsError
import rs.core.thread.ThreadController
import testutil.runMainUntil

@RunWith(RobolectricTestRunner::class)
class CompositeTaskTest {

    @Test
    fun runsParallelThenSuccessiveChildrenAndSumsProgress() {
        val composite = CompositeTask()
        val a = Task2()
        val b = Task2()
        val c = Task2()
        composite.add(a)
        composite.add(b)
        composite.add(c, false, "successive")
        composite.start()
        runMainUntil { b.isRunning }
        assertTrue(a.isRunning)
        assertFalse(c.isRunning)

        a.progress(3, 10)
        b.progress(5, 20)
        runMainUntil { composite.totalUnits == 30 }
        assertEquals(8f, composite.units)

        a.done()
        assertFalse(c.isRunning)
        b.done()
        assertTrue(c.isRunning)
        c.done()
        assertTrue(composite.isSuccess)
    }

    @Test
    fun childErrorFailsParentUnlessAnsweredWithRetry() {
        val composite = CompositeTask()
        val child = Task2()
        composite.add(child)
        composite.start()
        val error = RsError("error", "failed")
        child.errorFinish(error)
        assertTrue(composite.isFinished)
        assertSame(error, composite.error)

        val retried = CompositeTask()
        val retriedChild = Task2()
        retried.add(retriedChild)
        var held: TaskEvent? = null
        retried.onErrorSignal.add { e -> e.consume(); held = e }
        retried.start()
        retriedChild.errorFinish(error)
        assertFalse(retried.isFinished)
        held!!.callback!!.onResult(true, true)
        assertNull(retriedChild.error)
        retriedChild.done()
        assertTrue(retried.isSuccess)
    }

    @Test
    fun skippedChildErrorDoesNotFailParent() {
        val composite = CompositeTask()
        val child = Task2()
        composite.add(child, true)
        composite.start()
        child.errorFinish(RsError("error", "failed"))
        assertTrue(composite.isSuccess)
    }

    @Test
    fun childOfAnotherThreadRunsThroughThreadSwitch() {
        val thread = HandlerThread("other").apply { start() }
        var ranOn: Thread? = null
        val target = object : Task2() {
            override fun doStart() {
                ranOn = Thread.currentThread()
                done()
            }
        }
        target.threadController = ThreadController.of(thread.looper)
        val composite = CompositeTask()
        composite.add(target)
        composite.start()
        runMainUntil { composite.isFinished }
        assertTrue(composite.isSuccess)
        assertSame(thread, ranOn)
        assertTrue(target.isSuccess)
        assertTrue(Looper.getMainLooper().thread !== ranOn)
        thread.quit()
    }
}
