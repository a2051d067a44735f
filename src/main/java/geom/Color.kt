package geom

/** A colour's red, green and blue (1 is full; more brightens). */
class Color(val r: Float, val g: Float, val b: Float) {
    constructor(grey: Float) : this(grey, grey, grey)

    operator fun times(factor: Float): Color = Color(r * factor, g * factor, b * factor)
}
