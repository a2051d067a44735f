// Stand-in for Firebase Crashlytics (not served): keys are kept and each recorded exception is
// written to the app's log with them; there is no server to send reports to.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class FirebaseCrashlytics private constructor() {
    private val keys = ConcurrentHashMap<String, String>()

    fun setCustomKey(key: String, value: Any) {
        keys[key] = value.toString()
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(e: Throwable) {
        Log.e(TAG, "non-fatal, keys=$keys", e)
    }

    fun sendUnsentReports() {
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
