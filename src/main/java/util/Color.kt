package util

/**
 * A colour of red, green and blue (0..1 each), as the debug mood bar works it out.
 */
class Color(var r: Float, var g: Float, var b: Float) {
    /** Scales the colour so that its brightest channel is [value]. */
    fun setBrightness(value: Float) {
        val max = maxOf(r, g, b)
        if (max <= 0f) return
        val k = value / max
        r *= k
        g *= k
        b *= k
    }

    /** 0xRRGGBB. */
    fun toRgb(): Int = (channel(r) shl 16) or (channel(g) shl 8) or channel(b)

    private fun channel(v: Float): Int = (v * 255).toInt().coerceIn(0, 255)
}
