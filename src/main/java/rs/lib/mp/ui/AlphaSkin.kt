package rs.lib.mp.ui

import rs.lib.mp.pixi.ColorBox

/**
 * A button's background: a box whose colour and alpha come from the UI scheme by [colorKey] and
 * [alphaKey], or from [colorValue] / [alphaValue] where a key is null (an alpha value of NaN
 * falls back to the key). A highlight (a press) makes it more opaque.
 */
class AlphaSkin : ColorBox() {
    var colorKey: String? = "backgroundColor"
    var alphaKey: String? = "backgroundAlpha"
    var colorValue = 0
    var alphaValue = Float.NaN
    var isHighlighted = false
        private set

    fun copyFrom(template: AlphaSkin) {
        colorKey = template.colorKey
        alphaKey = template.alphaKey
        colorValue = template.colorValue
        alphaValue = template.alphaValue
    }

    fun startHighlight() {
        isHighlighted = true
        apply()
    }

    fun stopHighlight() {
        isHighlighted = false
        apply()
    }

    /** Takes the colour and alpha from the stage's scheme. */
    fun apply() {
        val ui = stage?.uiManager ?: return
        val key = colorKey
        color = if (key != null) ui.getColor(key) else colorValue
        val aKey = alphaKey
        var a = if (!alphaValue.isNaN() || aKey == null) alphaValue else ui.getAlpha(aKey)
        if (a.isNaN()) a = 1f
        alpha = if (isHighlighted) (a * 2).coerceAtMost(1f) else a
    }

    override fun doStageAdded() {
        super.doStageAdded()
        apply()
    }
}
