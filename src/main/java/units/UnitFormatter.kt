package units

import java.util.Locale

/**
 * Formats a measured value for display. "distance" takes metres: under a kilometre in metres,
 * else in kilometres with one decimal.
 */
object UnitFormatter {
    fun format(kind: String, value: Float, withUnit: Boolean): String {
        require(kind == "distance") { "Unknown kind $kind" }
        val text = if (value < 1000) Math.round(value).toString() + if (withUnit) " m" else ""
        else String.format(Locale.US, "%.1f", value / 1000) + if (withUnit) " km" else ""
        return text
    }
}
