package app.forecast

/**
 * The lowest and highest temperature of a span of time, each with when it is reached; a NaN value
 * sets no bound.
 */
class TemperatureRange(var min: Point?, var max: Point?) {
    class Point(var gmt: Long, val value: Float) {
        override fun toString(): String = "$value at $gmt"
    }

    fun add(gmt: Long, value: Float) {
        if (value.isNaN()) return
        val low = min
        if (low == null || value < low.value) min = Point(gmt, value)
        val high = max
        if (high == null || value > high.value) max = Point(gmt, value)
    }

    /**
     * Moves the times to the local time of a place [zoneHours] hours off GMT.
     */
    fun applyTimeZone(zoneHours: Float) {
        val shift = app.time.Settings.hoursToMs(zoneHours)
        min?.let { it.gmt += shift }
        max?.let { it.gmt += shift }
    }

    override fun toString(): String = "min=$min, max=$max"
}
