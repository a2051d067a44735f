package app.main

import analytics.Analytics
import android.content.Intent

/**
 * Reports how the main screen is opened and when it is ready.
 */
class StatisticsController(private val fragment: MainFragment) {
    private var disposed = false

    fun onAppReady() {
        Analytics.logEvent("app_ready", null)
    }

    fun trackIntent(intent: Intent) {
        if (disposed) return
        val action = intent.action ?: return
        if (action == Intent.ACTION_MAIN) return
        Analytics.logEvent("launch_intent", mapOf("action" to action))
    }

    fun dispose() {
        disposed = true
    }
}
