package layout

import app.control.Control
import rs.lib.mp.pixi.Container

/**
 * Places the children in rows of [columns] cells, [gap] apart; each column is as wide as its widest
 * child and each row as tall as its tallest.
 */
class GridLayout : Layout() {
    private var columns = 1

    fun setColumns(value: Int) {
        columns = value
    }

    fun setSpacing(value: Float) = setGap(value)

    override fun apply(container: Container): Pair<Float, Float> {
        val items = visibleChildren(container)
        for (item in items) (item as? Control)?.validate()
        val widths = FloatArray(columns)
        val rows = items.chunked(columns)
        for (row in rows) row.forEachIndexed { i, item -> widths[i] = maxOf(widths[i], widthOf(item)) }
        var y = paddingTop
        for ((r, row) in rows.withIndex()) {
            if (r > 0) y += gap
            var x = paddingLeft
            for ((i, item) in row.withIndex()) {
                item.x = x
                item.y = y
                x += widths[i] + gap
            }
            y += row.maxOf { heightOf(it) }
        }
        val width = paddingLeft + widths.sum() + gap * (columns - 1).coerceAtLeast(0) + paddingRight
        return Pair(width, y + paddingBottom)
    }
}
