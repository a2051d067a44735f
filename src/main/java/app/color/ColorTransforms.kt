package app.color

import color.ColorTransformUtil

/** A colour transform that only sets the alpha (0 hides, 1 shows as is). */
fun alphaTransform(alpha: Float): FloatArray = ColorTransformUtil.create(alpha)
