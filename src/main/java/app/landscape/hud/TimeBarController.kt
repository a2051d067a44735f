package app.landscape.hud

import app.control.Control
import rs.lib.mp.pixi.ColorBox

/**
 * The time bar of the HUD, the day's timeline the user drags through, and the [hitArea] that takes
 * its touches.
 */
class TimeBarController(val screen: LandscapeHudView) {
    class Thumb : ColorBox() {
        /** The thumb fades with the HUD. */
        fun setFadeAlpha(value: Float) {
            alpha = value
        }
    }

    class TimeBar : Control() {
        val thumb = Thumb()

        /**
         * The bar is collapsed to its thumb's line until expanded.
         */
        private var expanded = true

        fun isExpanded(): Boolean = expanded

        fun expand() {
            expanded = true
        }

        init {
            name = "timeBar"
            addChild(thumb)
        }
    }

    val timeBar = TimeBar()
    val hitArea = ColorBox().apply { isInteractive = true }
}
