package rain.notification

import app.time.Settings
import rs.core.RsError
import weather.Weather

/**
 * The rain of a location's day that the rain warning tells of. [slots] hold weathers: slot 0 the
 * day's most likely one, slots 1..3 the most likely rain, hail and thunderstorm ([slotIndex]).
 * [times] hold, by time of day ([timeSlot]: morning, daytime, evening, night), the location's time
 * of the last rainy interval in it (0: none).
 */
class LicenseLevel {
    @JvmField
    val slots = arrayOfNulls<Weather>(4)

    @JvmField
    val times = LongArray(4)

    /** Why no rain was found; null when it was. */
    @JvmField
    var error: RsError? = null

    /** The weather the warning is about: the one set, else the day's most likely (slot 0). */
    var primary: Weather? = null
        get() = field ?: slots[0]

    /** The plain rain of the day (slot 1). */
    val secondary: Weather?
        get() = slots[1]

    /**
     * The primary falls now while no morning time is known: the morning takes the primary's time.
     */
    fun fillGaps() {
        val weather = primary ?: return
        if (times[0] == 0L) times[0] = weather.time.value
    }

    companion object {
        /**
         * The time of day of a location's [time]: 0 morning (6-12 h), 1 daytime (12-18 h),
         * 2 evening (18-23 h), 3 night.
         */
        @JvmStatic
        fun timeSlot(time: Long): Int {
            val hour = Settings.getHourOfDay(time)
            return when {
                hour in 6..11 -> 0
                hour in 12..17 -> 1
                hour in 18..22 -> 2
                else -> 3
            }
        }

        /**
         * The slot of [weather]'s precipitation: 3 thunderstorm, 2 hail, 1 rain; -1 when it is dry
         * (or only snows).
         */
        @JvmStatic
        fun slotIndex(weather: Weather): Int {
            val details = weather.details
            return when {
                details.thunder.isPresent() -> 3
                details.rain.isHail() -> 2
                details.rain.isRainy() -> 1
                else -> -1
            }
        }
    }
}
