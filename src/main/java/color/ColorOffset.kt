package color

/**
 * What is added to a colour's red, green, blue and alpha (0 each: no change).
 */
class ColorOffset {
    val values = floatArrayOf(0f, 0f, 0f, 0f)
}
