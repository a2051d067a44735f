package util

object NumberUtil {
    /** -1, 0 or 1 as [value] is negative, zero or positive. */
    fun signOf(value: Float): Int = if (value > 0f) 1 else if (value < 0f) -1 else 0
}
