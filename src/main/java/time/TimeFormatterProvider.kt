/*
 * getFormatter reads the device's 24-hour setting on each call, and the returned formatter builds
 * a fresh SimpleDateFormat in the default locale for every format call.
 */
package time

import android.text.format.DateFormat
import app.core.AppContext
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Formats a local time (ms, read as GMT) in the device's 12 or 24 hour mode.
 */
object TimeFormatterProvider {
    class TimeFormatter(private val is24: Boolean) {
        private fun format(pattern: String, time: Long): String {
            val f = SimpleDateFormat(pattern, Locale.getDefault())
            // The zone is fixed to GMT so the millisecond value is shown as given, with no device
            // offset added.
            f.timeZone = TimeZone.getTimeZone("GMT")
            return f.format(time)
        }

        /**
         * Seconds and the AM/PM marker are appended only when asked, and the marker is dropped in
         * 24-hour mode; a 12-hour formatter with both gives "h:mm:ss a".
         */
        fun formatTime(time: Long, withSeconds: Boolean, withAmPm: Boolean): String? =
            format((if (is24) "H:mm" else "h:mm") + (if (withSeconds) ":ss" else "") + if (withAmPm && !is24) " a" else "", time)

        /** "" in 24 hour mode. */
        fun formatAmPm(time: Long): String = if (is24) "" else format("a", time)
    }

    fun getFormatter(): TimeFormatter = TimeFormatter(DateFormat.is24HourFormat(AppContext.getContext()))
}
