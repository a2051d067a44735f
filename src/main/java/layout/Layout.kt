package layout

import app.control.Control
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite

/**
 * Places the visible children of a container and returns the size they take, padding included.
 */
abstract class Layout {
    @JvmField
    internal var paddingLeft = 0f

    @JvmField
    internal var paddingRight = 0f

    @JvmField
    internal var paddingTop = 0f

    @JvmField
    internal var paddingBottom = 0f

    @JvmField
    internal var gap = 0f

    fun setGap(value: Float) {
        gap = value
    }

    fun setPaddingLeft(value: Float) {
        paddingLeft = value
    }

    fun setPaddingRight(value: Float) {
        paddingRight = value
    }

    /** Lays out the children; returns the width and height they take. */
    abstract fun apply(container: Container): Pair<Float, Float>

    protected fun visibleChildren(container: Container): List<DisplayObject> = container.children.filter { it.visible }

    companion object {
        fun widthOf(o: DisplayObject): Float = when (o) {
            is Control -> o.width
            is Sprite -> o.width * o.scaleX
            else -> 0f
        }

        fun heightOf(o: DisplayObject): Float = when (o) {
            is Control -> o.height
            is Sprite -> o.height * o.scaleY
            else -> 0f
        }

        /** Offset of an item of [size] in [space] for align 1 (start), 2 (centre) or 3 (end). */
        fun alignOffset(align: Int, space: Float, size: Float): Float = when (align) {
            2 -> (space - size) / 2
            3 -> space - size
            else -> 0f
        }
    }
}
