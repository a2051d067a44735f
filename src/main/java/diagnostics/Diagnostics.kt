package diagnostics

import r5.AnalyticsTracker

/**
 * The app's usage diagnostics: ready once the host has installed its analytics service; the
 * [tracker] sends events while the user has not turned tracking off.
 */
object Diagnostics {
    val tracker = Tracker()

    fun isReady(): Boolean = AnalyticsTracker.isInstalled()

    class Tracker {
        fun isEnabled(): Boolean = platform.AppSettings.getString("trackingDisabled") != "true"
    }
}
