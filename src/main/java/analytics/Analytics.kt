/*
 * Implementations provide logEvent, logScreen and setUserProperty, and trackScreen defaults to
 * logScreen. The companion's functions reach no instance. They only write to the log under the
 * "Analytics" tag, and trackEvent and event forward to logEvent.
 */
package analytics

import android.app.Activity
import rs.core.logInfo

/**
 * An analytics service the host installs; the companion logs the app's usage events.
 */
interface Analytics {
    fun logEvent(name: String, params: Map<String, String>?)

    fun logScreen(activity: Activity, screenId: String?)

    fun trackScreen(activity: Activity, screenId: String?) = logScreen(activity, screenId)

    fun setUserProperty(key: String, value: String?)

    companion object {
        fun setUserProperty(key: String, value: String?) {
            logInfo("Analytics", "userProperty $key=$value")
        }

        fun logEvent(name: String, params: Map<String, String>? = null) {
            // Params are appended only when non-null: logEvent("open") logs "event=open".
            logInfo("Analytics", "event=$name" + (if (params != null) ", params=$params" else ""))
        }

        @JvmStatic
        fun trackEvent(name: String, params: Map<String, String>?) = logEvent(name, params)

        fun event(name: String, params: Map<String, String>?) = logEvent(name, params)
    }
}
