package weather

object WeatherIntervals {
    /**
     * The intervals that overlap [from, to).
     */
    @JvmStatic
    fun intervalsBetween(intervals: List<WeatherInterval>, from: Long, to: Long): List<WeatherInterval> =
        intervals.filter { it.end > from && it.start < to }
}
