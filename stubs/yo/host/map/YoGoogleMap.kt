package yo.host.map

import android.app.Activity
import maps.YoMap

/**
 * Stand-in for the Google Maps view of the radar screen (the Maps SDK is not served here): a map
 * that shows nothing.
 */
class YoGoogleMap(val activity: Activity) : YoMap
