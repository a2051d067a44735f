package time

import java.time.Instant
import java.time.ZoneOffset
import app.time.Settings
import java.util.TimeZone

object TimeUtil {
    /** Now, in milliseconds since 1970 UTC. */
    @JvmStatic
    fun getGmtNow(): Long = System.currentTimeMillis()

    @JvmStatic
    fun nowGmt(): Long = getGmtNow()

    /** ISO-8601 text of the UTC time without its zone, e.g. "2026-12-13T15:00:00" (a sender adds the Z). */
    @JvmStatic
    fun formatGmt(time: Long): String = Instant.ofEpochMilli(time).toString().removeSuffix("Z")

    @JvmStatic
    fun formatDateTime(time: Long): String = formatGmt(time)

    @JvmStatic
    fun formatTime(time: Long): String = formatGmt(time)

    /** Now, in milliseconds since 1970 UTC (the same as getGmtNow). */
    @JvmStatic
    fun now(): Long = getGmtNow()

    @JvmStatic
    fun nowMillis(): Long = now()

    /**
     * Midnight GMT of the date; month is 1-based.
     */
    fun gmtDate(year: Int, month: Int, day: Int): Long =
        java.time.LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * The time as a GMT timestamp (the app's times are GMT milliseconds already).
     */
    fun toGmt(time: Long): Long = time

    /** 0 and negative times stand for a time that is not set. */
    @JvmStatic
    fun isUnset(time: Long): Boolean = time <= 0L

    /** Whole days from [start] to [end], both UTC milliseconds. */
    @JvmStatic
    fun daysBetween(end: Long, start: Long): Long = (end - start) / DAY_MS

    /** Offset of the device's time zone from UTC now, in milliseconds. */
    @JvmStatic
    fun getUtcOffset(): Long = TimeZone.getDefault().getOffset(now()).toLong()

    /** The local wall-clock time now, as milliseconds (UTC plus the zone's offset). */
    @JvmStatic
    fun localNow(): Long = now() + getUtcOffset()

    /** Local time back to UTC: the offset is taken away. */
    @JvmStatic
    fun withOffset(localTime: Long, offset: Long): Long = localTime - offset

    @JvmStatic
    fun startOfDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic
    fun getYear(time: Long): Int = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).year

    /** Month as Calendar.MONTH counts it: 0 is January (an index into the month names). */
    @JvmStatic
    fun getMonth(time: Long): Int = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).monthValue - 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).dayOfMonth

    /** Day of week as Calendar.DAY_OF_WEEK counts it: 1 is Sunday. */
    @JvmStatic
    fun getDayOfWeek(time: Long): Int = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).dayOfWeek.value % 7 + 1

    /** The time of ISO-8601 text, formatGmt's (UTC without a zone) too; null or unreadable text gives 0 (not set). */
    @JvmStatic
    fun parseGmt(text: String?): Long = Settings.parseTimestamp(text).takeIf { it != 0L } ?: Settings.parseTimestamp(text?.plus("Z"))

    @JvmStatic
    fun toEpochMillis(text: String?): Long = parseGmt(text)

    /** The app's clock ([t5.Clock]) reads [time] now and runs on from it. */
    fun setNowOverride(time: Long) = t5.Clock.setTimeOffset(time - System.currentTimeMillis())

    /** GMT milliseconds of the date and time; month is 1-based. */
    fun makeTime(year: Int, month: Int, day: Int, hours: Int, minutes: Int, seconds: Int): Long =
        java.time.LocalDateTime.of(year, month, day, 0, 0, seconds).plusHours(hours.toLong()).plusMinutes(minutes.toLong())
            .toInstant(ZoneOffset.UTC).toEpochMilli()

    /** The day of the month of the GMT time. */
    fun getDate(time: Long): Int = getDayOfMonth(time)

    fun getHours(time: Long): Int = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).hour

    fun getMinutes(time: Long): Int = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).minute

    private const val DAY_MS = 86400000L
}
