package appwindow

/**
 * What the app is opened with: a location and a moment (gmt or local time, or live). 0 means a
 * time is not set.
 */
open class LaunchArgs {
    var locationId: String? = null
    var gmtTime: Long = 0
    var localTime: Long = 0
    var isLive: Boolean = false
}
