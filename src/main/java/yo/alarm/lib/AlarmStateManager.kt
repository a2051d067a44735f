package yo.alarm.lib

object AlarmStateManager {
    @JvmField
    var isDebug = false

    /**
     * Receives alarm events as (category, action, label); the host sends them to analytics.
     */
    var eventTracker: ((String, String, String) -> Unit)? = null
}
