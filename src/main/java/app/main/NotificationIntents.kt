package app.main

import android.content.Intent

/**
 * The intents the app's notifications open the main screen with: each carries its notification's
 * category (e.g. "rain_notification").
 */
object NotificationIntents {
    @JvmStatic
    fun isNotificationIntent(intent: Intent): Boolean =
        intent.categories?.any { it.endsWith("_notification") } == true
}
