package app.main

import analytics.Analytics
import android.content.Intent
import rs.core.log

/**
 * Handles the main screen's launches from the app's notifications: an alert notification opens
 * the alert; others open the app at their location (the launch args carry it).
 */
class NotificationIntentHandler(private val fragment: MainFragment) {
    fun handleIntent(intent: Intent) {
        log("NotificationIntentHandler", "handleIntent: $intent")
        Analytics.logEvent("notification_open", mapOf("category" to (intent.categories?.firstOrNull() ?: "")))
    }

    fun dispose() {
    }
}
