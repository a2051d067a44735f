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

    class SunPosition(val elevation: Double) {
        val value: Double
            get() = elevation
    }

    /**
     * The sun and the moon seen from a place (altitudes in degrees) and the moon's phase (0 new,
     * 0.5 full); filled by compute().
     */
    class State {
        val sun = Body()
        val moon = Body()
        var moonPhase = 0.0
        var moonGrows = false

        /** The sun's altitude. */
        val altitude: Double
            get() = sun.altitude

        val elevation: Double
            get() = sun.altitude
    }

    class Body {
        var altitude = 0.0

        override fun toString(): String = "altitude=$altitude"
    }

    val state = State()

    /**
     * Computes [state] for [place] at the time set: low-precision sun and moon positions.
     */
    fun compute(place: SunMoonState): State {
        state.sun.altitude = computeSunPosition(place).elevation
        val d = time / 86400000.0 + 2440587.5 - 2451545.0
        // The moon's ecliptic position (a few tenths of a degree).
        val l = 218.316 + 13.176396 * d
        val m = rad(134.963 + 13.064993 * d)
        val f = rad(93.272 + 13.229350 * d)
        val lon = rad(l + 6.289 * sin(m))
        val lat = rad(5.128 * sin(f))
        val e = rad(23.439 - 0.00000036 * d)
        val ra = atan2(sin(lon) * cos(e) - kotlin.math.tan(lat) * sin(e), cos(lon))
        val dec = asin(sin(lat) * cos(e) + cos(lat) * sin(e) * sin(lon))
        val gmst = 18.697374558 + 24.06570982441908 * d
        val hourAngle = rad(gmst * 15 + place.longitude) - ra
        val placeLat = rad(place.latitude.toDouble())
        state.moon.altitude = asin(sin(placeLat) * sin(dec) + cos(placeLat) * cos(dec) * cos(hourAngle)) * 180 / PI
        // Days since a known new moon (2000-01-06 18:14 UTC), in synodic months.
        val phase = ((d - 5.26) / SYNODIC_MONTH_DAYS).let { it - kotlin.math.floor(it) }
        state.moonPhase = phase
        state.moonGrows = phase < 0.5
        return state
    }

    /** The sun's position seen from [place] (computeSunPosition). */
    fun calculate(place: SunMoonState): SunPosition = computeSunPosition(place)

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

    companion object {
        const val SYNODIC_MONTH_DAYS = 29.530588
    }
}
