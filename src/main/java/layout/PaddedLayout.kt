package layout

import rs.lib.mp.pixi.Container

/**
 * A row of children with the same padding on every side, aligned by [alignment] (7: bottom centre).
 */
class PaddedLayout : Layout() {
    var alignment = 0
        private set
    private val row = HorizontalLayout()

    fun setPadding(value: Float) {
        setPaddingLeft(value)
        setPaddingRight(value)
        paddingTop = value
        paddingBottom = value
    }

    fun setAlignment(value: Int) {
        alignment = value
    }

    override fun apply(container: Container): Pair<Float, Float> {
        row.setPaddingLeft(paddingLeft)
        row.setPaddingRight(paddingRight)
        row.paddingTop = paddingTop
        row.paddingBottom = paddingBottom
        row.setGap(gap)
        row.setVerticalAlign(if (alignment >= 7) 3 else 2)
        return row.apply(container)
    }
}
