package analytics

import android.app.Activity

/**
 * An analytics service the host installs.
 */
interface Analytics {
    fun logEvent(name: String, params: Map<String, String>?)

    fun logScreen(activity: Activity, screenId: String?)

    fun setUserProperty(key: String, value: String?)
}
