/*
 * Draws a meter control made of a Bar, which renders the assignable content under its own world
 * transform and clip, and a ColorQuad glow that updateSize stretches over the control. setLevel
 * moves the bar vertically in proportion to its level.
 */
package app.ui.meter

import app.control.Control
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.CustomDisplayObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage

class MeterView : Control() {
    private val bar: Bar
    private val glow: ColorQuad
    private var level = 0f

    init {
        setInteractive(true)
        bar = Bar()
        // The negative scale flips the bar. With setLevel(1), y = -1 * -0.5 = 0.5, and with 0.4 it
        // becomes 0.2.
        bar.scaleY = -0.5f
        addChild(bar)
        glow = ColorQuad()
        addChild(glow)
        glow.colorTransform = null
        // The first two vertices take 0.4 and the last two take 1, so the quad's colour differs
        // between its two ends.
        glow.setVertexColor(0, 0, 0.4f)
        glow.setVertexColor(1, 0, 0.4f)
        glow.setVertexColor(2, 0, 1f)
        glow.setVertexColor(3, 0, 1f)
    }

    var content: DisplayObject? = null

    fun setLevel(q: Float) {
        // An equal level returns early, so the bar is not moved again.
        if (level == q) return
        level = q
        bar.y = -q * bar.scaleY
    }

    /**
     * Only the glow follows the control's size. The bar keeps its own.
     */
    override fun updateSize() {
        glow.width = width
        glow.height = height
    }

    private inner class Bar : CustomDisplayObject() {
        override fun doRender(transform: FloatArray) {
            // The stage is cast to Stage to reach its renderer.
            val renderer = (stage as Stage).renderer
            renderer.customTransform = worldTransform
            renderer.customClipRect = worldClipRect
            content?.let {
                renderer.renderObject(it)
            }
            // The custom transform and clip are cleared after drawing content, so objects rendered
            // later don't inherit them.
            renderer.customTransform = null
            renderer.customClipRect = null
        }

        override fun doInit() {
        }
    }

    companion object {
    }
}
