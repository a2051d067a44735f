package app.tasks

import android.content.Context
import rs.core.log

/**
 * The home-screen widgets' controller: init on load, refresh on a night-mode change.
 */
class QmlController(private val context: Context) {
    var isInitialized = false
        private set

    fun init() {
        isInitialized = true
    }

    fun refresh() {
        log("QmlController", "refresh(), initialized=$isInitialized")
    }
}
