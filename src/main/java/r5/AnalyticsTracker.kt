package r5

import analytics.Analytics

/**
 * Hands the app's analytics events and user properties to the analytics service the host
 * installs; before that they are dropped.
 */
object AnalyticsTracker {
    private var analytics: Analytics? = null

    @JvmStatic
    fun setAnalytics(value: Analytics) {
        analytics = value
    }

    @JvmStatic
    fun isInstalled(): Boolean = analytics != null

    @JvmStatic
    fun track(name: String, params: Map<String, String>?) {
        analytics?.logEvent(name, params)
    }

    @JvmStatic
    fun setUserProperty(key: String, value: String?) {
        analytics?.setUserProperty(key, value)
    }
}
