package color

/**
 * Colour transforms as 8 floats: the red, green, blue and alpha multipliers, then their offsets.
 */
object ColorTransformUtil {
    /** Keeps the colours and adds [brightness] to each of red, green and blue. */
    fun fromBrightness(brightness: Float): FloatArray =
        floatArrayOf(1f, 1f, 1f, 1f, brightness, brightness, brightness, 0f)

    /** Paints everything in the RGB [color] (0xRRGGBB), keeping the alpha. */
    fun fromColor(color: Int): FloatArray = floatArrayOf(
        0f, 0f, 0f, 1f,
        (color shr 16 and 0xff) / 255f, (color shr 8 and 0xff) / 255f, (color and 0xff) / 255f, 0f
    )
}
