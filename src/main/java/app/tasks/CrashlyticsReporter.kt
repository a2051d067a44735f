/*
 * Implements CrashReporter by passing each call straight to the FirebaseCrashlytics singleton,
 * which is fetched again on every call. Custom keys, log lines and recorded exceptions are handed
 * to Crashlytics, and the class keeps no state of its own.
 */
package app.tasks

import com.google.firebase.crashlytics.FirebaseCrashlytics
import services.CrashReporter

class CrashlyticsReporter: CrashReporter {
    override fun setLongKey(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setBooleanKey(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun sendReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports()
    }

    override fun setIntKey(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setFloatKey(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setStringKey(key: String, value: String?) {
        // A null value is stored as the literal text "null", because only a non-null string is
        // passed on.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "null")
    }

    override fun recordException(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    override fun log(s: String) {
        FirebaseCrashlytics.getInstance().log(s)
    }
}
