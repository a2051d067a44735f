package util

object NumberUtil {
    /** -1, 0 or 1 as [value] is negative, zero or positive. */
    fun signOf(value: Float): Int = if (value > 0f) 1 else if (value < 0f) -1 else 0

    /** The sign of a facing [direction]: -1 for left, 1 for right. */
    fun sign(direction: Int): Int = DirectionUtil.toSign(direction)
}
