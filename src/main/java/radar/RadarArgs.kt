package radar

import android.os.Bundle

/**
 * The radar screen's extras: the map center and the location it is opened for.
 */
object RadarArgs {
    @JvmStatic
    fun create(latitude: Double, longitude: Double, locationId: String?): Bundle {
        val bundle = Bundle()
        bundle.putDouble("latitude", latitude)
        bundle.putDouble("longitude", longitude)
        bundle.putString("locationId", locationId)
        return bundle
    }
}
