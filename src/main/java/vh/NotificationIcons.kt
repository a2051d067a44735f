package vh

import yo.app.R

/**
 * The drawables the app's notifications show: the app icon and the weather icon.
 */
object NotificationIcons {
    @JvmField
    val appIcon = R.drawable.ic_yowindow

    @JvmField
    val weatherIcon = R.drawable.ic_notification_weather
}
