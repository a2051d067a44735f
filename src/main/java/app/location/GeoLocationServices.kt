package app.location

/**
 * The device location services the user may choose from (GeoLocationOptions.serviceId).
 */
object GeoLocationServices {
    const val ANDROID = "android"

    /**
     * Set once the host has created the chosen service.
     */
    @JvmField
    var hostConfigured = false

    @JvmStatic
    fun getDefaultServiceId(): String = ANDROID
}
