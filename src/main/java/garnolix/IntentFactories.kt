package garnolix

import android.app.PendingIntent
import app.location.LocationInfo

/** Makes the PendingIntent a forecast item sends to update the widget (a day tapped, a refresh). */
fun interface OrganizerArgs {
    fun create(itemId: Int, isActivity: Boolean, locationInfo: LocationInfo?, date: Long): PendingIntent
}

/** Makes the PendingIntent that opens the app or the configuration on the widget's location. */
fun interface ConfigIntentFactory {
    fun create(itemId: Int, isActivity: Boolean, locationInfo: LocationInfo, date: Long): PendingIntent
}
