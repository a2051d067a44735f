package light

import landscape.LightModel
import rs.lib.mp.pixi.ColorTransform
import yo.lib.mp.gl.landscape.context.LandscapeContext

/** Shades [transform] by the landscape's light for a thing [distanceMeters] away on [layer] (LightModel.applyTo). */
fun LandscapeContext.applyLight(transform: FloatArray, distanceMeters: Float, layer: String) =
    LightModel(this).applyTo(transform, distanceMeters, layer)

fun LandscapeContext.applyLight(transform: ColorTransform, distanceMeters: Float, layer: String) =
    computeColorTransform(transform, distanceMeters, layer)
