package mapfactory

import android.app.Activity
import maps.YoMap

/**
 * Creates the radar screen's map for an activity.
 */
interface MapFactory {
    fun createMap(activity: Activity): YoMap
}
