package t5

/**
 * The app's clock: the system time moved by the offset set in the time options.
 */
object Clock {
    private var timeOffset = 0L

    @JvmStatic
    fun setTimeOffset(ms: Long) {
        timeOffset = ms
    }

    @JvmStatic
    fun now(): Long = System.currentTimeMillis() + timeOffset

    /**
     * True for a time that is not set (0).
     */
    @JvmStatic
    fun isUnset(time: Long): Boolean = app.time.Settings.isUndefined(time)

    @JvmStatic
    fun isNaN(time: Long): Boolean = isUnset(time)
}
