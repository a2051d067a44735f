/*
 * Checks how the stage routes motion events to an interactive container placed at (10, 10) with a
 * 50 by 50 hit rectangle, so stage points from 10 to 60 on each axis hit it. press sends a DOWN
 * and then an UP, both at y 20, and returns the UP event so the test can read its tap flag.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.ThreadController
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class StageTest {
    private val stage = MpRenderer(ThreadController.of(Looper.getMainLooper())).stage
    private val button = Container().apply {
        x = 10f
        y = 10f
        isInteractive = true
        hitRect = Rectangle(0f, 0f, 50f, 50f)
    }

    init {
        stage.addChild(button)
    }

    private fun press(x1: Float, x2: Float): MotionEvent {
        stage.dispatchMotion(MotionEvent(MotionEvent.DOWN, x1, 20f))
        return MotionEvent(MotionEvent.UP, x2, 20f).also { stage.dispatchMotion(it) }
    }

    @Test
    fun aTapIsAPressReleasedOnTheSameObjectWithoutMovingFar() {
        val seen = ArrayList<Float>()
        button.onMotion.add { seen.add(it.x) }
        // The press goes from 20 to 25: it moves 5 and stays on the button, so it counts as a tap.
        assertEquals(true, press(20f, 25f).isTap())
        // In stage coordinates (the readers convert them).
        assertEquals(listOf(20f, 25f), seen)
        // The release at 55 is still on the button (below 60), but it is 35 away from the press,
        // so it is not a tap.
        assertEquals(false, press(20f, 55f).isTap())
        // The press at 100 misses the button altogether.
        assertEquals(false, press(100f, 20f).isTap())
        // A release off the pressed button still goes to it, and is no tap.
        seen.clear()
        assertEquals(false, press(20f, 100f).isTap())
        assertEquals(listOf(20f, 100f), seen)
    }

    @Test
    fun aConsumedEventStopsAtItsTarget() {
        val inner = DisplayObject().apply {
            isInteractive = true
            hitRect = Rectangle(0f, 0f, 20f, 20f)
        }
        button.addChild(inner)
        var outerCalls = 0
        button.onMotion.add { outerCalls++ }
        // The inner object covers stage 10 to 30, so the press at 12 hits it. It consumes only the
        // DOWN, so the button's listener sees just the UP, which makes outerCalls 1.
        inner.onMotion.add { it.consumed = it.isDown() }
        press(12f, 12f)
        assertEquals(1, outerCalls)
    }
}
