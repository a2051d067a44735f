package analytics

import rs.core.logInfo

/**
 * The app's usage events. They go to the log; no analytics service is joined here.
 */
object Analytics {
    @JvmStatic
    fun trackEvent(name: String, params: Map<String, String>?) {
        logInfo("Analytics", "event=$name" + (if (params != null) ", params=$params" else ""))
    }
}
