package testutil

import android.os.SystemClock
import android.view.MotionEvent
import app.control.Control
import app.main.MainFragment
import app.main.stage
import math.Vector2
import rs.lib.mp.pixi.DisplayObject

/** The user's finger on the main screen's GL view: [action] (a MotionEvent action) at stage point [at]. */
fun MainFragment.touchGl(action: Int, at: Vector2) {
    val t = SystemClock.uptimeMillis()
    win.stage().glView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.x, at.y, 0))
}

/** The stage point of [target]'s local point ([x], [y]), read on the GL thread. */
fun Device.stagePoint(main: MainFragment, target: DisplayObject, x: Float, y: Float): Vector2 {
    var at: Vector2? = null
    main.win.glThreadController.post { at = target.localToGlobal(Vector2(x, y)) }
    runUntil { at != null }
    return at!!
}

/** A tap on the GL view at [target]'s local point ([x], [y]). */
fun Device.tapGl(main: MainFragment, target: DisplayObject, x: Float, y: Float) {
    val at = stagePoint(main, target, x, y)
    main.touchGl(MotionEvent.ACTION_DOWN, at)
    main.touchGl(MotionEvent.ACTION_UP, at)
}

/** A tap on the GL view at the middle of [control]. */
fun Device.tapGl(main: MainFragment, control: Control) = tapGl(main, control, control.width / 2, control.height / 2)
