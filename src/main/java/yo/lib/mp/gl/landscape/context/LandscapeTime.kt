package yo.lib.mp.gl.landscape.context

import app.moment.MomentDay
import app.time.WorldTime
import java.util.Calendar
import t5.Clock

/**
 * The time a landscape shows: [value] is its [moment]'s time (UTC ms), else the app clock's now.
 */
class LandscapeTime(private val moment: () -> WorldTime?) {
    val value: Long get() = moment()?.getGmt() ?: Clock.now()

    fun timeMs(): Long = value
}

/**
 * The season a landscape shows: its moment's [day] season, else from the month of its [time]
 * (northern hemisphere): "winter" (December to February), "spring", "summer" or "autumn".
 */
class LandscapeSeason(private val time: LandscapeTime, private val day: () -> MomentDay?) {
    fun getSeasonName(): String = value

    val seasonId: String get() = value

    fun getId(): String = value

    val value: String
        get() {
            day()?.let { return it.seasonId }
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
