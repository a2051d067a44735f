/*
 * Gives, for a year, the start of a day chosen from a per-year table of month and day pairs, one
 * for west and one for east, read in the time zone from Settings.
 */
package app.location

import app.time.Calendars
import app.time.Settings
import java.util.Calendar

object SunTimeTable {
    fun sunTime(
        year: Int,
        west: Boolean,
    ): Long {
        val calendar = Calendars.create()
        val zonedCalendar = calendar
        // Clearing first leaves hour, minute, second and millisecond at zero, so the result is
        // midnight at the start of the chosen day in that zone.
        zonedCalendar.clear()
        zonedCalendar.setTimeZone(
            Settings.getTimeZone(),
        )
        zonedCalendar.set(Calendar.YEAR, year)
        // The table covers 2018 through 2038, one row per year. For example, 2020 gives index 2
        // and so April 12 for west or April 19 for east.
        val index = year - 2018
        if (index >= 0 && index <= ranges.size - 1) {
            ranges[index].let {
                val d = if (west) it.west else it.east
                // MonthDay months start at 1 while Calendar months start at 0, hence the minus
                // one.
                calendar.set(Calendar.MONTH, d.month - 1)
                calendar.set(Calendar.DAY_OF_MONTH, d.day)
            }
        } else {
            // default April 16
            calendar.set(Calendar.MONTH, 3)
            calendar.set(Calendar.DAY_OF_MONTH, 16)
        }

        return calendar.getTimeInMillis()
    }

    private val ranges: Array<DayRange> =
        arrayOf(
            DayRange(MonthDay(4, 1), MonthDay(4, 8)),
            DayRange(MonthDay(4, 21), MonthDay(4, 28)),
            DayRange(MonthDay(4, 12), MonthDay(4, 19)),
            DayRange(MonthDay(4, 4), MonthDay(5, 2)),
            DayRange(MonthDay(4, 17), MonthDay(4, 24)),
            DayRange(MonthDay(4, 9), MonthDay(4, 16)),
            DayRange(MonthDay(3, 31), MonthDay(5, 5)),
            DayRange(MonthDay(4, 20), MonthDay(4, 20)),
            DayRange(MonthDay(4, 5), MonthDay(4, 12)),
            DayRange(MonthDay(3, 28), MonthDay(5, 2)),
            DayRange(MonthDay(4, 16), MonthDay(4, 16)),
            DayRange(MonthDay(4, 1), MonthDay(4, 8)),
            DayRange(MonthDay(4, 21), MonthDay(4, 28)),
            DayRange(MonthDay(4, 13), MonthDay(4, 13)),
            DayRange(MonthDay(3, 28), MonthDay(5, 2)),
            DayRange(MonthDay(4, 17), MonthDay(4, 24)),
            DayRange(MonthDay(4, 9), MonthDay(4, 9)),
            DayRange(MonthDay(3, 25), MonthDay(4, 29)),
            DayRange(MonthDay(4, 13), MonthDay(4, 20)),
            DayRange(MonthDay(4, 5), MonthDay(4, 5)),
            DayRange(MonthDay(4, 25), MonthDay(4, 25)),
        )

    private class MonthDay(
        val month: Int,
        val day: Int,
    )

    private class DayRange(
        val west: MonthDay,
        val east: MonthDay,
    )
}
