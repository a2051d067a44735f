package app.astro

import k5.SunMoonStateComputer

/**
 * Sun altitudes (degrees) that mark the parts of the day, by name.
 */
object SunAltitudes {
    val map: Map<String, Double> = mapOf(
        "horizon" to -0.833,
        "civilianTwilight" to -6.0,
        "sunsetWatchingStart" to 6.0
    )

    /**
     * The body's upper edge is above the horizon (refraction included).
     */
    fun isAboveHorizon(body: SunMoonStateComputer.Body): Boolean = body.altitude > map.getValue("horizon")
}
