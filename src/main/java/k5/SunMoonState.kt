package k5

/**
 * A place on the earth: latitude and longitude in degrees.
 */
class SunMoonState(@get:JvmName("latitudeValue") val latitude: Float, @get:JvmName("longitudeValue") val longitude: Float) {
    fun getLatitude(): Float = latitude

    fun getLongitude(): Float = longitude

    fun latitude(): Double = latitude.toDouble()

    fun longitude(): Double = longitude.toDouble()

    fun copy(): SunMoonState = SunMoonState(latitude, longitude)

    override fun toString(): String = "latitude=$latitude, longitude=$longitude"
}
