package defaultmap

import android.content.Context
import geo.LocationService

/**
 * Stand-in for the store's fused location service (Google Play services / Huawei location kit,
 * not served here): it asks Android's own location manager, as the "pure_android" service does.
 */
class DefaultMapProvider(context: Context) : LocationService(context)
