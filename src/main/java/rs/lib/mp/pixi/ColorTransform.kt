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
}
