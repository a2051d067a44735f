package widget

import layout.VerticalLayout
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.ui.LayoutContainer

/**
 * The bar at the top of the HUD: its rows one under another; [onTap] reports taps on it.
 */
class TopBar : LayoutContainer(VerticalLayout()) {
    val onTap = ObservableValue<MotionEvent>()

    init {
        isInteractive = true
        setSizeTracking(true)
        onMotion.add { e: MotionEvent -> if (e.isTap()) onTap.dispatch(e) }
    }
}
