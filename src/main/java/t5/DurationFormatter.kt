package t5

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Time zone offsets as the location server writes them: "[-]H:MM" hours.
 */
object DurationFormatter {
    /**
     * "01:00" gives 1, "-3:30" gives -3.5; null or text that is no offset gives NaN.
     */
    @JvmStatic
    fun parseTimeZone(s: String?): Float {
        if (s == null) return Float.NaN
        val text = s.trim()
        val negative = text.startsWith("-")
        val parts = text.removePrefix("-").removePrefix("+").split(":")
        val hours = parts[0].toIntOrNull() ?: return Float.NaN
        val minutes = if (parts.size > 1) parts[1].toIntOrNull() ?: return Float.NaN else 0
        val value = hours + minutes / 60f
        return if (negative) -value else value
    }

    @JvmStatic
    fun formatTimeZone(offset: Float): String {
        val totalMinutes = (abs(offset) * 60).roundToInt()
        val sign = if (offset < 0) "-" else ""
        return sign + String.format(Locale.US, "%02d:%02d", totalMinutes / 60, totalMinutes % 60)
    }
}
