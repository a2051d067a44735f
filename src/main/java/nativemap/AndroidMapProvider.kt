package nativemap

import android.content.Context
import geo.LocationService

/**
 * The "pure_android" location service: Android's own location manager.
 */
class AndroidMapProvider(context: Context) : LocationService(context)
