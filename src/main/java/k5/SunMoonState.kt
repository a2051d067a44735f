package k5

/**
 * A place on the earth: latitude and longitude in degrees.
 */
class SunMoonState(val latitude: Float, val longitude: Float) {
    fun copy(): SunMoonState = SunMoonState(latitude, longitude)

    override fun toString(): String = "latitude=$latitude, longitude=$longitude"
}
