package layout

import app.control.Control
import rs.lib.mp.pixi.Container

/**
 * Places the children in a line, [gap] apart, with the same padding on every side. The orientation
 * is a set of flags: 1 a column (else a row), 4 the children centred across the line (else at its
 * start).
 */
class LinearLayout : Layout() {
    private var orientation = 0

    fun setOrientation(value: Int) {
        orientation = value
    }

    fun setPadding(value: Float) {
        paddingLeft = value
        paddingRight = value
        paddingTop = value
        paddingBottom = value
    }

    fun setSpacing(value: Float) = setGap(value)

    override fun apply(container: Container): Pair<Float, Float> {
        val items = visibleChildren(container)
        for (item in items) (item as? Control)?.validate()
        val vertical = orientation and 1 != 0
        val align = if (orientation and 4 != 0) 2 else 1
        val across = items.maxOfOrNull { if (vertical) widthOf(it) else heightOf(it) } ?: 0f
        var along = if (vertical) paddingTop else paddingLeft
        for ((i, item) in items.withIndex()) {
            if (i > 0) along += gap
            if (vertical) {
                item.x = paddingLeft + alignOffset(align, across, widthOf(item))
                item.y = along
                along += heightOf(item)
            } else {
                item.x = along
                item.y = paddingTop + alignOffset(align, across, heightOf(item))
                along += widthOf(item)
            }
        }
        return if (vertical) Pair(paddingLeft + across + paddingRight, along + paddingBottom)
        else Pair(along + paddingRight, paddingTop + across + paddingBottom)
    }
}
