/*
 * Validates the visible Controls so their sizes are current, then lays the children left to right
 * and returns the row's padded size.
 */
package layout

import app.control.Control
import rs.lib.mp.pixi.Container

/**
 * Places the children in a row, [gap] apart, aligned vertically by [verticalAlign] (1 top,
 * 2 centre, 3 bottom).
 */
class HorizontalLayout : Layout() {
    private var verticalAlign = 1

    fun setVerticalAlign(value: Int) {
        verticalAlign = value
    }

    override fun apply(container: Container): Pair<Float, Float> {
        val items = visibleChildren(container)
        for (item in items) (item as? Control)?.validate()
        // The tallest child sets the row height, which is 0 when no child is visible.
        val rowHeight = items.maxOfOrNull { heightOf(it) } ?: 0f
        var x = paddingLeft
        for ((i, item) in items.withIndex()) {
            if (i > 0) x += gap
            item.x = x
            // With centre alignment, a 20-tall item in a 40-tall row sits 10 below paddingTop.
            item.y = paddingTop + alignOffset(verticalAlign, rowHeight, heightOf(item))
            x += widthOf(item)
        }
        return Pair(x + paddingRight, paddingTop + rowHeight + paddingBottom)
    }
}
