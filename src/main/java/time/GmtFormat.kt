package time

import kotlin.math.abs
import kotlin.math.roundToInt

object GmtFormat {
    /** "GMT", "GMT+3", "GMT-5:30" for a zone offset in hours. */
    fun formatGmt(zoneHours: Float): String {
        val minutes = (zoneHours * 60).roundToInt()
        if (minutes == 0) return "GMT"
        val sign = if (minutes > 0) "+" else "-"
        val m = abs(minutes)
        return "GMT" + sign + (m / 60) + if (m % 60 != 0) ":" + String.format("%02d", m % 60) else ""
    }

    /** The widget's date line, day first as most languages write it, month first in English. */
    fun formatDate(month: String, day: String, date: String, language: String): String =
        if (language == "en") "$day, $month $date" else "$day, $date $month"
}
