/*
 * A mutable color with a ratio and an alpha, printed as a hex color followed by both numbers.
 */
package graphics.color

import text.util.CacheBuster

class ColorAdjustment(
    argb: Int,
    ratio: Float,
    alpha: Float = 100f
) {
    var argb: Int = argb

    /**
     * NaN assigned through the setter becomes 255. The constructor value goes straight to the
     * field, so a NaN passed in stays NaN.
     */
    var ratio: Float = ratio
        set(value) {
            field = if (value.isNaN()) 255f else value
        }

    /**
     * 100 by default
     */
    var alpha: Float = alpha
        set(value) {
            field = if (value.isNaN()) 100f else value
        }

    override fun toString(): String {
        return "color=" + CacheBuster.hexNonNull(argb.toLong()) + ", ratio=" + ratio + ", alpha=" + alpha
    }
}
