package math

object FloatMath {
    fun coerceAtMost(value: Float, max: Float): Float = if (value > max) max else value

    fun coerceAtLeast(value: Float, min: Float): Float = if (value < min) min else value

    /** Where [value] lies from [from] (0) to [to] (1); beyond them it goes past 0 or 1. */
    fun normalize(value: Float, from: Float, to: Float): Float = (value - from) / (to - from)
}
