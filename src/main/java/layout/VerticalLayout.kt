/*
 * Validates the visible Controls, measures the widest child, then stacks the children top to
 * bottom and returns the column's padded size.
 */
package layout

import app.control.Control
import rs.lib.mp.pixi.Container

/**
 * Places the children in a column, [gap] apart, aligned horizontally by [horizontalAlign]
 * (1 left, 2 centre, 3 right, 4 stretched to the widest).
 */
class VerticalLayout : Layout() {
    private var horizontalAlign = 1

    fun setHorizontalAlign(value: Int) {
        horizontalAlign = value
    }

    override fun apply(container: Container): Pair<Float, Float> {
        val items = visibleChildren(container)
        for (item in items) (item as? Control)?.validate()
        // The widest child sets the column width, which is 0 when no child is visible.
        val columnWidth = items.maxOfOrNull { widthOf(it) } ?: 0f
        var y = paddingTop
        for ((i, item) in items.withIndex()) {
            if (i > 0) y += gap
            item.x = paddingLeft + alignOffset(horizontalAlign, columnWidth, widthOf(item))
            // For stretch (4), alignOffset gives 0, so the item starts at paddingLeft. Only a
            // Control is widened; a Sprite keeps its own width.
            if (horizontalAlign == 4 && item is Control) item.width = columnWidth
            item.y = y
            y += heightOf(item)
        }
        return Pair(paddingLeft + columnWidth + paddingRight, y + paddingBottom)
    }
}
