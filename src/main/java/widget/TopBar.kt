package widget

import app.control.Control
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.MotionEvent

/**
 * The bar at the top of the HUD; [onTap] reports taps on it.
 */
class TopBar : Control() {
    val onTap = ObservableValue<MotionEvent>()

    init {
        isInteractive = true
        onMotion.add { e: MotionEvent -> if (e.isTap()) onTap.dispatch(e) }
    }
}
