package math

object FloatMath {
    fun coerceAtMost(value: Float, max: Float): Float = if (value > max) max else value

    fun coerceAtLeast(value: Float, min: Float): Float = if (value < min) min else value
}
