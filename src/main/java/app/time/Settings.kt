package app.time

import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Calendar
import java.util.TimeZone

/**
 * Calendar arithmetic on UTC milliseconds. Months are 1-based; days of the week follow Calendar
 * (Sunday 1 .. Saturday 7). 0 stands for a time that is not set.
 */
object Settings {
    /** The user's correction of the location's GMT offset, minutes. */
    @JvmField
    var localGmtCorrectionMinutes = 0

    @JvmStatic
    fun getLocalGmtCorrectionMinutes(): Int = localGmtCorrectionMinutes

    /** A widget with two sizes gets a landscape and a portrait layout. */
    @JvmField
    var isOrientationLayoutsEnabled = true

    @JvmStatic
    fun getSeconds(time: Long): Int = field(time, Calendar.SECOND)

    @JvmStatic
    fun getTimeZone(): TimeZone = TimeZone.getDefault()

    @JvmStatic
    fun createTime(year: Int, month: Int, day: Int): Long {
        val c = Calendars.create()
        c.clear()
        c.set(year, month - 1, day)
        return c.timeInMillis
    }

    @JvmStatic
    fun isUndefined(time: Long): Boolean = time == 0L

    fun getHour(time: Long): Int = hourOfDay(time)

    @JvmStatic
    fun isNaN(time: Long): Boolean = isUndefined(time)

    private const val HOUR_MS = 3600000L
    private const val DAY_MS = 24 * HOUR_MS

    /** The current GMT time in ms. */
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    fun getCurrentTime(): Long = now()

    @JvmStatic
    fun getNowGmt(): Long = now()

    @JvmStatic
    fun formatGmt(time: Long): String = Instant.ofEpochMilli(time).toString()

    /** The time of day of a time, for example "14:05". */
    @JvmStatic
    fun formatTime(time: Long): String = formatGmt(time).substringAfter('T').take(5)

    /** The date of a time, for example "2026-12-13". */
    @JvmStatic
    fun formatDate(time: Long): String = formatGmt(time).substringBefore('T')

    /** The hours since 1970 (whole hours). */
    @JvmStatic
    fun hourOf(time: Long): Long = Math.floorDiv(time, HOUR_MS)

    /** The hour of the day, 0..23. */
    @JvmStatic
    fun hourOfDay(time: Long): Int = (Math.floorMod(time, DAY_MS) / HOUR_MS).toInt()

    /** The local time now at a place [zoneHours] hours off GMT. */
    @JvmStatic
    fun getLocalNow(zoneHours: Float): Long = gmtToLocal(now(), zoneHours)

    @JvmStatic
    fun localNow(zoneHours: Float): Long = getLocalNow(zoneHours)

    /**
     * The same day at [hours] (fractions allowed: 23.983334 is 23:59).
     */
    @JvmStatic
    fun setHours(time: Long, hours: Float): Long = startOfDay(time) + hoursToMs(hours)

    @JvmStatic
    fun startOfDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic
    fun dayStart(time: Long): Long = startOfDay(time)

    /**
     * Compares two times: negative when [a] is before [b], 0 when they are the same, positive when
     * after; [byMinute] compares them to the minute.
     */
    @JvmStatic
    fun compare(a: Long, b: Long, byMinute: Boolean): Int =
        if (byMinute) Math.floorDiv(a, 60000L).compareTo(Math.floorDiv(b, 60000L)) else a.compareTo(b)

    @JvmStatic
    fun gmtToLocal(time: Long, zoneHours: Float): Long = time + hoursToMs(zoneHours)

    @JvmStatic
    fun localToGmt(time: Long, zoneHours: Float): Long = time - hoursToMs(zoneHours)

    /** Whole days from [start] to [end]. */
    @JvmStatic
    fun daysBetween(end: Long, start: Long): Long = Math.floorDiv(end - start, DAY_MS)

    @JvmStatic
    fun compareDays(end: Long, start: Long): Long = daysBetween(end, start)

    @JvmStatic
    fun hoursToMs(hours: Float): Long = (hours * HOUR_MS).toLong()

    /*
     * A location's time is its GMT time shifted by its zone's hours (its "scale"): the hour and day
     * helpers below read a location's time as if it were GMT.
     */

    /** The start of the current hour (GMT ms). */
    @JvmStatic
    fun getCurrentHourStart(): Long = hourOf(now()) * HOUR_MS

    /** The GMT time of a location's [time], [zoneHours] off GMT. */
    @JvmStatic
    fun shiftByScale(time: Long, zoneHours: Float): Long = localToGmt(time, zoneHours)

    /** The location's time of a GMT [time], [zoneHours] off GMT. */
    @JvmStatic
    fun toScaledTime(time: Long, zoneHours: Float): Long = gmtToLocal(time, zoneHours)

    /** The same day at [hours] (see [setHours]). */
    @JvmStatic
    fun atHour(time: Long, hours: Float): Long = setHours(time, hours)

    @JvmStatic
    fun getStartOfDay(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun getHourOfDay(time: Long): Int = hourOfDay(time)

    /** The day of a device time on the device's calendar (days since 1970). */
    @JvmStatic
    fun getDayIndex(time: Long): Long = Math.floorDiv(time + getTimeZone().getOffset(time), DAY_MS)

    /** A duration for the log, for example "2h 05m 10s". */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val s = ms / 1000
        return String.format(java.util.Locale.ROOT, "%dh %02dm %02ds", s / 3600, s % 3600 / 60, s % 60)
    }

    @JvmStatic
    fun getYear(time: Long): Int = field(time, Calendar.YEAR)

    @JvmStatic
    fun getMonth(time: Long): Int = field(time, Calendar.MONTH) + 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = field(time, Calendar.DAY_OF_MONTH)

    /**
     * The day the time falls on, counted in days since 1970.
     */
    fun getDay(time: Long): Long = Math.floorDiv(time, DAY_MS)

    fun formatDayOfMonth(time: Long): String = getDayOfMonth(time).toString()

    /**
     * Days of one month ("5 — 7") with the month's name (month 1-based).
     */
    fun formatMonthDays(month: Int, days: String): String =
        java.text.DateFormatSymbols.getInstance().months[month - 1] + " " + days

    @JvmStatic
    fun getDayOfWeek(time: Long): Int = field(time, Calendar.DAY_OF_WEEK)

    @JvmStatic
    fun getWeekOfYear(time: Long): Int = field(time, Calendar.WEEK_OF_YEAR)

    private fun field(time: Long, field: Int): Int {
        val c = Calendars.create()
        c.timeInMillis = time
        return c.get(field)
    }

    /**
     * ISO-8601 text of the time; null for a time that is not set.
     */
    @JvmStatic
    fun formatTimestamp(time: Long): String? = if (isUndefined(time)) null else Instant.ofEpochMilli(time).toString()

    /**
     * The time of ISO-8601 text; 0 for null or text that is no time.
     */
    @JvmStatic
    fun parseTimestamp(text: String?): Long {
        if (text == null) return 0L
        return try {
            Instant.parse(text).toEpochMilli()
        } catch (e: DateTimeParseException) {
            0L
        }
    }
}
