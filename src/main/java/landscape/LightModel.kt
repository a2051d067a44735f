package landscape

import geom.Color
import rs.lib.mp.pixi.ColorTransform
import yo.lib.mp.gl.landscape.context.LandscapeContext

/** The landscape's light as the actors read it: its colour, and how it shades a thing. */
class LightModel(private val context: LandscapeContext) {
    /** The light's colour: grey at the light's brightness. */
    val color = Value { Color(context.light) }

    /** Shades [transform] for a thing [distanceMeters] away on [layer] (see LandscapeContext.computeColorTransform). */
    fun applyLight(transform: ColorTransform, distanceMeters: Float, layer: String) =
        context.computeColorTransform(transform, distanceMeters, layer)

    fun applyTo(transform: ColorTransform, distanceMeters: Float, layer: String) = applyLight(transform, distanceMeters, layer)

    /** The same for a transform as the 8 floats of color.ColorTransformUtil. */
    fun applyTo(transform: FloatArray, distanceMeters: Float, layer: String) {
        val ct = ColorTransform()
        applyLight(ct, distanceMeters, layer)
        ct.multipliers.copyInto(transform, 0)
        ct.offsets.copyInto(transform, 4)
    }

    class Value<T>(private val read: () -> T) {
        val value: T get() = read()
    }
}
