/*
 * Sends sky-mask inference events to Analytics, turning millisecond counts into strings for each
 * event's parameter map.
 */
package yo.lib.mp.model.server.ml

import analytics.Analytics

/**
 * The sky-mask inference's analytics events.
 */
object InferenceAnalytics {
    fun logServerInferenceError(reason: String) {
        Analytics.logEvent("server_sky_inference_error", mapOf("reason" to reason))
    }

    fun logServerInferenceWaitTimeInMillis(ms: Long) {
        Analytics.logEvent("server_sky_inference_wait", mapOf("ms" to ms.toString()))
    }

    /**
     * The caller picks the stage name that labels the measured step.
     */
    fun logInferenceExecutionTime(stage: String, ms: Long) {
        Analytics.logEvent("sky_inference_time", mapOf("stage" to stage, "ms" to ms.toString()))
    }
}
