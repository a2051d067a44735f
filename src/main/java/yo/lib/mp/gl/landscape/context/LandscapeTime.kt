package yo.lib.mp.gl.landscape.context

import java.util.Calendar
import t5.Clock

/**
 * The time a landscape shows: [value] is the app clock's now in ms.
 */
class LandscapeTime {
    val value: Long get() = Clock.now()

    fun timeMs(): Long = value
}

/**
 * The season a landscape shows, from the month of its [time] (northern hemisphere): "winter"
 * (December to February), "spring", "summer" or "autumn".
 */
class LandscapeSeason(private val time: LandscapeTime) {
    fun getSeasonName(): String = value

    val seasonId: String get() = value

    fun getId(): String = value

    val value: String
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time.value
            return when (calendar.get(Calendar.MONTH)) {
                Calendar.DECEMBER, Calendar.JANUARY, Calendar.FEBRUARY -> "winter"
                Calendar.MARCH, Calendar.APRIL, Calendar.MAY -> "spring"
                Calendar.JUNE, Calendar.JULY, Calendar.AUGUST -> "summer"
                else -> "autumn"
            }
        }
}
