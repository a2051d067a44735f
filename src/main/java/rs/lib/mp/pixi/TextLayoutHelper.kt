package rs.lib.mp.pixi

import text.TextField

object TextLayoutHelper {
    /** Shows [text] in [field], cut with an ellipsis where it is wider than [maxWidth]. */
    fun fitText(field: TextField, text: String?, maxWidth: Float) {
        field.setOverflowMode(2)
        field.maxWidth = maxWidth
        field.text = text ?: ""
    }
}
