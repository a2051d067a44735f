package color

import math.RgbaColor

/**
 * Colour transforms as 8 floats: the red, green, blue and alpha multipliers, then their offsets.
 */
object ColorTransformUtil {
    /** Keeps the colours and adds [brightness] to each of red, green and blue. */
    fun fromBrightness(brightness: Float): FloatArray =
        floatArrayOf(1f, 1f, 1f, 1f, brightness, brightness, brightness, 0f)

    /** Paints everything in [color], its alpha multiplying the alpha. */
    fun fromColor(color: RgbaColor): FloatArray = floatArrayOf(
        0f, 0f, 0f, color.a,
        color.r, color.g, color.b, 0f
    )
}
