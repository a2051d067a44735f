package color

import geom.Color
import kotlin.math.sin

object ColorUtil {
    /** How bright [color] looks, 0 to 1 (Rec. 709 weights). */
    fun luminance(color: Color): Float = 0.2126f * color.r + 0.7152f * color.g + 0.0722f * color.b

    /** A flame's flicker at [time] s: a multiplier from 1 - [depth] to 1, wavering about [rate] times a second. */
    fun flicker(time: Float, rate: Float, depth: Float): Float {
        val wave = sin(time * rate) * sin(time * rate * 0.37f + 1f)
        return 1f - depth * (0.5f + 0.5f * wave)
    }

    /** The flicker, as the gold fish's glint (graphics.Easing, color.ColorAnimation). */
    fun ease(time: Float, rate: Float, depth: Float): Float = flicker(time, rate, depth)

    fun pulse(time: Float, rate: Float, depth: Float): Float = flicker(time, rate, depth)
}
