package k5

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Computes where the sun stands, seen from a place, at the time set (UTC milliseconds).
 */
class SunMoonStateComputer {
    private var time = 0L

    class SunPosition(val elevation: Double)

    fun setTime(time: Long) {
        this.time = time
    }

    /**
     * Low-precision solar coordinates (about 0.01 degree), elevation in degrees.
     */
    fun computeSunPosition(place: SunMoonState): SunPosition {
        val d = time / 86400000.0 + 2440587.5 - 2451545.0
        val g = rad(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = rad(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = rad(23.439 - 0.00000036 * d)
        val ra = atan2(cos(e) * sin(l), cos(l))
        val dec = asin(sin(e) * sin(l))
        val gmst = 18.697374558 + 24.06570982441908 * d
        val hourAngle = rad(gmst * 15 + place.longitude) - ra
        val lat = rad(place.latitude.toDouble())
        val elevation = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(hourAngle))
        return SunPosition(elevation * 180 / PI)
    }

    private fun rad(degrees: Double): Double = degrees * PI / 180
}
