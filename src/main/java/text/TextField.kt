package text

import app.control.Control

/**
 * A line of text in a [style]. Its size is measured from the text (half the font size a
 * character); with [maxWidth] set, overflow mode 2 cuts the text to fit with an ellipsis.
 */
class TextField(style: TextStyle) : Control() {
    var style = style
        private set
    @set:JvmName("textValue")
    var text: String = ""
        set(value) {
            if (field == value) return
            field = value
            measure()
        }
    @set:JvmName("maxWidthValue")
    var maxWidth = Float.NaN
        set(value) {
            field = value
            measure()
        }

    fun setMaxWidth(value: Float) {
        maxWidth = value
    }
    var color = 0xFFFFFF

    /** [color] under the name the callers use. */
    var multColor: Int
        get() = color
        set(value) {
            color = value
        }

    fun setText(value: String) {
        text = value
    }
    var overflowMode = 0
        private set

    /** The text as shown, after overflow cutting. */
    var shownText = ""
        private set

    fun setFontStyle(value: TextStyle) {
        style = value
        measure()
    }

    fun setOverflowMode(value: Int) {
        overflowMode = value
        measure()
    }

    private fun charWidth(): Float = style.size / 2f

    private fun measure() {
        var shown = text
        if (overflowMode == 2 && !maxWidth.isNaN() && shown.length * charWidth() > maxWidth) {
            val fit = (maxWidth / charWidth()).toInt() - 1
            shown = if (fit > 0) shown.take(fit) + "…" else ""
        }
        shownText = shown
        setMeasuredSize(shown.length * charWidth(), style.size * 1.2f)
    }

    init {
        measure()
    }
}
