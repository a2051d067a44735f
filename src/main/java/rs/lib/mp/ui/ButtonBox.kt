package rs.lib.mp.ui

import layout.HorizontalLayout

/**
 * A row of buttons (the editor's next button), aligned in its place by [alignment].
 */
class ButtonBox : LayoutContainer(HorizontalLayout()) {
    var alignment = 0
        private set

    private val buttonOrders = mutableMapOf<Any, Int>()

    fun setAlignment(value: Int) {
        alignment = value
    }

    /**
     * Adds [button]; buttons of a lower [order] go first.
     */
    fun addButton(button: UiButton, order: Int) {
        val index = children.indexOfFirst { (buttonOrders[it] ?: Int.MIN_VALUE) > order }
        buttonOrders[button] = order
        addChildAt(button, if (index < 0) children.size else index)
        invalidate()
    }
}
