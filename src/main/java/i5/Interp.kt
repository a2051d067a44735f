package i5

/** Interpolation helpers. */
object Interp {
    /** Maps [value] from the range [from0]..[from1] onto [to0]..[to1] linearly. */
    fun map(value: Float, from0: Float, from1: Float, to0: Float, to1: Float): Float {
        val t = (value - from0) / (from1 - from0)
        return to0 + (to1 - to0) * t
    }
}
