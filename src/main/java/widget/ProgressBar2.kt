package widget

import app.control.Control
import rs.lib.mp.pixi.ColorBox

/**
 * A bar that fills from the left by its progress (0 to 100): the fill over its background, each
 * with its own colour and alpha.
 */
class ProgressBar2 : Control() {
    private val background = ColorBox()
    private val fill = ColorBox()

    /** The progress, 0 to 100. */
    var progress = 0f
        private set

    init {
        addChild(background)
        addChild(fill)
    }

    fun setFillColor(value: Int) {
        fill.color = value
    }

    fun setBackgroundColor(value: Int) {
        background.color = value
    }

    fun setFillAlpha(value: Float) {
        fill.alpha = value
    }

    fun setBackgroundAlpha(value: Float) {
        background.alpha = value
    }

    fun setProgress(value: Float) {
        if (progress == value) return
        progress = value
        invalidate()
    }

    override fun doLayout() {
        background.width = width
        background.height = height
        fill.width = width * progress.coerceIn(0f, 100f) / 100f
        fill.height = height
    }
}
