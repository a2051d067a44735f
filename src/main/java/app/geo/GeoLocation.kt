package app.geo

/**
 * One fix of the device's position: degrees, metres above sea level, and the accuracy radius in
 * metres (NaN where the device gave none).
 */
class GeoLocation(
    private val latitude: Double,
    private val longitude: Double,
    private val altitude: Double = Double.NaN,
    private val accuracy: Float = Float.NaN,
) {
    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude

    fun getLat(): Double = latitude

    fun getLon(): Double = longitude

    fun getAltitude(): Double = altitude

    fun getAccuracy(): Float = accuracy

    override fun toString(): String = "$latitude,$longitude"

    companion object {
        private const val EARTH_RADIUS_M = 6371000.0

        /**
         * The great-circle distance between two points, in metres.
         */
        @JvmStatic
        fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
            return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)))
        }
    }
}
