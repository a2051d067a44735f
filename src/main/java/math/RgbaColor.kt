package math

/** A colour with red, green, blue and alpha from 0 to 1. */
data class RgbaColor(val r: Float, val g: Float, val b: Float, val a: Float) {
    constructor(color: geom.Color, a: Float) : this(color.r, color.g, color.b, a)

    /** Red, green, blue and alpha. */
    val values: FloatArray get() = floatArrayOf(r, g, b, a)

    @JvmName("getValuesFn") fun getValues(): FloatArray = values

    val rgba: FloatArray get() = values
}
