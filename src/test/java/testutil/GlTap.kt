package testutil

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import gl.GlSurfaceView
import math.Vector2
import rs.lib.mp.pixi.DisplayObject

/** The app's GL view under [view]. */
fun findGlView(view: View): GlSurfaceView? = when (view) {
    is GlSurfaceView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findGlView(view.getChildAt(it)) }
    else -> null
}

/**
 * A finger taps [target] (at its local point [local]; a control's middle, else its origin, unless given) through the GL view
 * of [activity]: its stage position is read on the GL thread, then the touch goes down and up there.
 */
fun AppStart.tapOnGl(target: DisplayObject, local: Vector2? = null) {
    val glView = checkNotNull(findGlView(activity.window.decorView))
    var point: Vector2? = null
    glView.threadController.post { point = target.localToGlobal(local ?: (target as? app.control.Control)?.let { Vector2(it.width / 2, it.height / 2) } ?: Vector2(0f, 0f)) }
    device.runUntil { point != null }
    val t = android.os.SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        glView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, point!!.x, point!!.y, 0))
    }
    device.runFor(0.2)
}
