package oc

import parts.SpritePart

/**
 * The foreground row [name]: copies of the texture at [texturePath], [spacing] apart and drawn at
 * [scale], spread over the distances from [rangeStart] to [rangeEnd].
 */
class ForegroundSprite(name: String) : SpritePart(name, Float.NaN) {
    var texturePath: String? = null
    var scale = 1f
        private set
    var spacing = 0f
        private set
    var rangeStart = 0f
        private set
    var rangeEnd = 0f
        private set

    fun setScale(value: Float) {
        scale = value
    }

    fun setSpacing(value: Float) {
        spacing = value
    }

    fun setRangeStart(value: Float) {
        rangeStart = value
    }

    fun setRangeEnd(value: Float) {
        rangeEnd = value
    }
}
