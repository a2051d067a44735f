package rs.lib.mp.ui

import app.control.Control

/**
 * A [content] control on a background, with padding around it; the panel takes the content's
 * size plus the padding.
 */
class UiPanel(val content: Control) : Control() {
    private val background = AlphaSkin()
    private var paddingHorizontal = 0f
    private var paddingVertical = 0f

    init {
        addChild(background)
        addChild(content)
    }

    fun setBackgroundVisible(value: Boolean) {
        background.visible = value
    }

    fun setPaddingHorizontal(value: Float) {
        paddingHorizontal = value
        invalidate()
    }

    fun setPaddingVertical(value: Float) {
        paddingVertical = value
        invalidate()
    }

    override fun doLayout() {
        content.validate()
        content.x = paddingHorizontal
        content.y = paddingVertical
        setMeasuredSize(content.width + 2 * paddingHorizontal, content.height + 2 * paddingVertical)
        background.width = width
        background.height = height
    }
}
