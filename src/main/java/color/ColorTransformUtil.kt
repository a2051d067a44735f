package color

import math.RgbaColor
import rs.lib.mp.pixi.ColorTransform
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Colour transforms as 8 floats: the red, green, blue and alpha multipliers, then their offsets.
 */
object ColorTransformUtil {
    /** Keeps the colours and adds [brightness] to each of red, green and blue. */
    /** A transform that only sets the alpha (0 hides, 1 shows as is). */
    fun create(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    fun createTransform(alpha: Float): FloatArray = create(alpha)

    fun alphaTransform(alpha: Float): FloatArray = create(alpha)

    /** Shades [ct] by the landscape's light for a thing [distanceMeters] away. */
    fun applyTransform(context: LandscapeContext, ct: ColorTransform, distanceMeters: Float) =
        context.computeColorTransform(ct, distanceMeters)

    fun copy(transform: FloatArray): FloatArray = transform.copyOf()

    /** [transform] followed by a multiply by [color]: each channel's multiplier and offset scale by it. */
    fun multiply(transform: FloatArray, color: RgbaColor): FloatArray {
        val values = color.values
        return FloatArray(8) { transform[it] * values[it % 4] }
    }

    fun copy(transform: ColorTransform): FloatArray = transform.multipliers + transform.offsets

    /** Sets [to] to [from]. */
    fun copy(from: ColorTransform, to: ColorTransform) {
        from.multipliers.copyInto(to.multipliers)
        from.offsets.copyInto(to.offsets)
    }

    /** [transform] lit by [color]: its red, green and blue add to the multipliers, its alpha multiplies the alpha. */
    fun tint(transform: ColorTransform, color: RgbaColor): FloatArray {
        val result = copy(transform)
        for (i in 0..2) result[i] += color.values[i]
        result[3] *= color.a
        return result
    }

    /** From [to] (at 0) to [from] (at 1) by [t]. */
    fun interpolate(from: FloatArray, to: FloatArray, t: Float): FloatArray =
        FloatArray(from.size) { to[it] + (from[it] - to[it]) * t }

    fun fromBrightness(brightness: Float): FloatArray =
        floatArrayOf(1f, 1f, 1f, 1f, brightness, brightness, brightness, 0f)

    /** Paints everything in [color], its alpha multiplying the alpha. */
    fun fromColor(color: RgbaColor): FloatArray = floatArrayOf(
        0f, 0f, 0f, color.a,
        color.r, color.g, color.b, 0f
    )
}
