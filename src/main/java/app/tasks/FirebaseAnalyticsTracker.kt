/*
 * Implements Analytics on top of FirebaseAnalytics, which is created lazily from the app context
 * on first use. Each event name is written to the debug log and then sent with its string
 * parameters copied into a Bundle. Screen views are sent as "screen_view" events.
 */
package app.tasks

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import analytics.Analytics
import app.core.AppContext
import app.debug.Log

class FirebaseAnalyticsTracker: Analytics
 {
    private val analytics by lazy { createFirebaseAnalytics() }

    private fun createFirebaseAnalytics() = FirebaseAnalytics.getInstance(AppContext.getContext())


    override fun logEvent(name: String, params: Map<String, String>?) {
        Log.d("RsFirebaseAnalytics", name)
        // Null params send the event with no Bundle, while an empty map sends an empty Bundle.
        val bundle = if (params != null) Bundle().apply {
            params.forEach { (k, v) -> putString(k, v) }
        } else {
            null
        }
        analytics.logEvent(name, bundle)
    }

    // The activity is not used. With a null screenId the event is still sent, with an empty
    // parameter map.
    override fun logScreen(activity: Activity, screenId: String?) {
        logEvent("screen_view", LinkedHashMap<String, String>().also { map: MutableMap<String, String> ->
            if (screenId != null) {
                map["firebase_screen_id"] = screenId
            }
        })
    }

    override fun setUserProperty(key: String, value: String?) {
        analytics.setUserProperty(key, value)
    }
 }
