package app.location

import java.util.Locale

/**
 * Coordinates as text, with the dot as decimal separator whatever the locale.
 */
object CoordinateFormatter {
    @JvmStatic
    fun formatLatitude(value: Double): String = formatCoordinate(value)

    @JvmStatic
    fun formatLongitude(value: Double): String = formatCoordinate(value)

    @JvmStatic
    fun formatCoordinate(value: Number): String = String.format(Locale.US, "%.6f", value.toDouble())
}
