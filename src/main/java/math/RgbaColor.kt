package math

/** A colour with red, green, blue and alpha from 0 to 1. */
data class RgbaColor(val r: Float, val g: Float, val b: Float, val a: Float)
