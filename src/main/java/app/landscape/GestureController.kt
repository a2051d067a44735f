package app.landscape

import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MotionEvent

/**
 * Finds the gestures on a display object: [onDoubleTouch] fires for a second press within
 * [DOUBLE_TOUCH_MS] near the first; a listener that consumes the event keeps it from the landscape.
 */
class GestureController(target: DisplayObject) {
    val onDoubleTouch = ObservableValue<Event>()
    private var lastDownMs = 0L
    private var lastX = 0f
    private var lastY = 0f

    init {
        target.onMotion.add { e: MotionEvent -> onMotion(e) }
    }

    private fun onMotion(e: MotionEvent) {
        if (!e.isDown()) return
        val now = System.currentTimeMillis()
        val dx = e.stageX - lastX
        val dy = e.stageY - lastY
        if (now - lastDownMs <= DOUBLE_TOUCH_MS && dx * dx + dy * dy <= SLOP * SLOP) {
            lastDownMs = 0L
            val event = Event("doubleTouch")
            onDoubleTouch.dispatch(event)
            if (event.consumed) e.consumed = true
            return
        }
        lastDownMs = now
        lastX = e.stageX
        lastY = e.stageY
    }

    companion object {
        const val DOUBLE_TOUCH_MS = 300L
        const val SLOP = 40f
    }
}
