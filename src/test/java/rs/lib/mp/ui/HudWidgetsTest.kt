/*
 * Drives UI widgets with raw motion events on a stage: a horizontal row of two buttons, and a
 * vertical swipe model attached to a panel. tap sends a DOWN and then an UP at the same point.
 * Each test first asserts where layout placed things, then asserts what the gesture produced.
 */
package rs.lib.mp.ui

import android.os.Looper
import app.control.Control
import layout.HorizontalLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.MpRenderer
import swipe.CategoriesViewModel
import testutil.runMainUntil

@RunWith(RobolectricTestRunner::class)
class HudWidgetsTest {
    private val stage = MpRenderer(ThreadController.of(Looper.getMainLooper())).stage

    private fun button(size: Float) = UiButton().apply {
        isInteractive = true
        setMinWidth(size)
        setMinHeight(size)
    }

    private fun tap(x: Float, y: Float) {
        stage.dispatchMotion(MotionEvent(MotionEvent.DOWN, x, y))
        stage.dispatchMotion(MotionEvent(MotionEvent.UP, x, y))
    }

    @Test
    fun aTapReachesTheButtonTheRowPlacedUnderIt() {
        // A 10 gap between two 40-wide buttons makes the row 40 + 10 + 40 = 90 wide, with the
        // second button starting at x 50.
        val row = LayoutContainer(HorizontalLayout().apply { setGap(10f) })
        row.setSizeTracking(true)
        val first = button(40f)
        val second = button(40f).apply { isSelectable = true }
        row.addChild(first)
        row.addChild(second)
        row.y = 100f
        stage.addChild(row)
        // Layout settles while the main looper runs, so positions are read only once the row is
        // valid and 90 wide.
        runMainUntil { !row.isInvalid && row.width == 90f }
        assertEquals(50f, second.x)

        val clicks = ArrayList<UiButton>()
        first.onClick.add { clicks.add(it) }
        second.onClick.add { clicks.add(it) }
        // The row sits at y 100, so y 120 falls inside the buttons. x 60 lands 10 into the second
        // button (50 to 90); x 45 lands in the gap (40 to 50).
        tap(60f, 120f)
        tap(45f, 120f)
        // The tap on the gap between the buttons reaches neither; a selectable button flips its check.
        assertEquals(listOf(second), clicks)
        assertEquals(true, second.isChecked)
    }

    @Test
    fun aDragPastHalfTheDistanceSettlesOnTheNextState() {
        val panel = Control().apply {
            isInteractive = true
            setSize(100f, 400f)
        }
        stage.addChild(panel)
        val swipe = CategoriesViewModel()
        // Axis 1 with two states 400 apart and a zero duration, so a release settles at once
        // instead of animating.
        swipe.setAxis(1)
        swipe.setStateCount(2)
        swipe.setDistance(400f)
        swipe.setDuration(0)
        swipe.attach(panel)
        var completed = 0
        swipe.onComplete.add { completed++ }

        stage.dispatchMotion(MotionEvent(MotionEvent.DOWN, 50f, 300f))
        stage.dispatchMotion(MotionEvent(MotionEvent.MOVE, 50f, 50f))
        // The move from y 300 to y 50 drags the swipe by -250, and the position follows the
        // finger.
        assertEquals(-250f, swipe.getPosition())
        stage.dispatchMotion(MotionEvent(MotionEvent.UP, 50f, 50f))
        // 250 of the 400 distance is past half, so the release settles on state 1 at position -400
        // and fires onComplete once.
        assertEquals(1, swipe.getState())
        assertEquals(-400f, swipe.getPosition())
        assertEquals(1, completed)
    }
}
