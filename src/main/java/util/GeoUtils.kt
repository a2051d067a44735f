/*
 * Computes the great-circle distance between two latitude/longitude points with the haversine
 * formula on a sphere of the Earth's mean radius.
 */
package util

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    private const val EARTH_RADIUS_M = 6371000.0

    /**
     * The great-circle distance in metres between two points given in degrees.
     */
    @JvmStatic
    fun distance(lat1: Float, lon1: Float, lat2: Float, lon2: Float): Double {
        val dLat = Math.toRadians((lat2 - lat1).toDouble())
        val dLon = Math.toRadians((lon2 - lon1).toDouble())
        // a is the haversine of the central angle; for example, points one degree of latitude
        // apart give about 111 km.
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1.toDouble())) * cos(Math.toRadians(lat2.toDouble())) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }
}
