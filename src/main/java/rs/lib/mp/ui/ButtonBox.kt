package rs.lib.mp.ui

import layout.HorizontalLayout

/**
 * A row of buttons (the editor's next button), aligned in its place by [alignment].
 */
class ButtonBox : LayoutContainer(HorizontalLayout()) {
    var alignment = 0
        private set

    fun setAlignment(value: Int) {
        alignment = value
    }

    /**
     * Adds [button]; buttons of a lower [order] go first.
     */
    fun addButton(button: UiButton, order: Int) {
        addChildAt(button, order.coerceIn(0, children.size))
        invalidate()
    }
}
