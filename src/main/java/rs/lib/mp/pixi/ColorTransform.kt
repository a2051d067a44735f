package rs.lib.mp.pixi

/**
 * Per-channel multipliers and offsets applied to a display object's colours.
 */
class ColorTransform {
    val multipliers = floatArrayOf(1f, 1f, 1f, 1f)
    val offsets = floatArrayOf(0f, 0f, 0f, 0f)

    fun identity() {
        multipliers.fill(1f)
        offsets.fill(0f)
    }

    /** The 8 floats of color.ColorTransformUtil: 0..3 the multipliers, 4..7 the offsets. */
    operator fun get(index: Int): Float = if (index < 4) multipliers[index] else offsets[index - 4]

    operator fun set(index: Int, value: Float) {
        if (index < 4) multipliers[index] = value else offsets[index - 4] = value
    }
}
