package app.logging

import android.util.Log
import rs.core.severe
import services.CrashReporter
import java.util.concurrent.ConcurrentHashMap

/**
 * Collects key/value context, which also goes to the crash reporter, and reports non-fatal
 * exceptions with it to the log.
 */
object AppLogger {
    private val values = ConcurrentHashMap<String, String>()
    private var crashReporter: CrashReporter? = null

    /**
     * Reported exceptions also go to this crash reporter.
     */
    fun setCrashReporter(reporter: CrashReporter) {
        crashReporter = reporter
    }

    fun setCrashlytics(reporter: CrashReporter) = setCrashReporter(reporter)

    /**
     * The object itself, for Java callers.
     */
    @JvmField
    val instance = this

    @JvmStatic
    fun setString(key: String, value: String?) = keep(key, value) { setStringKey(key, value) }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = keep(key, value) { setBooleanKey(key, value) }

    @JvmStatic
    fun setInt(key: String, value: Int) = keep(key, value) { setIntKey(key, value) }

    /** The key is kept for the next report, and the crash reporter gets it as it is set. */
    private fun keep(key: String, value: Any?, send: CrashReporter.() -> Unit) {
        values[key] = value.toString()
        crashReporter?.send()
    }

    fun setValue(key: String, value: Int) = setInt(key, value)

    fun put(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun putString(key: String, value: String?) = setString(key, value)

    fun addString(key: String, value: String?) = setString(key, value)

    fun addContext(key: String, value: String?) = setString(key, value)

    fun addParam(key: String, value: String?) = setString(key, value)

    fun putParam(key: String, value: String?) = setString(key, value)

    @JvmStatic
    fun setParam(key: String, value: String?) = setString(key, value)

    fun putValue(key: String, value: String?) = setString(key, value)

    fun setValue(key: String, value: String?) = setString(key, value)

    fun putExtra(key: String, value: String?) = setString(key, value)

    fun setCustomKey(key: String, value: String?) = setString(key, value)

    fun setTag(key: String, value: String?) = setString(key, value)

    /** Sends the crash reporter's reports now. */
    fun send() {
        crashReporter?.sendReports()
    }

    fun setCustomKey(key: String, value: Boolean) = setBoolean(key, value)

    fun warn(key: String, value: String?) = setString(key, value)

    fun setKey(key: String, value: String?) = setString(key, value)

    fun logWarning(key: String, value: String?) = setString(key, value)

    fun putLong(key: String, value: Long) = keep(key, value) { setLongKey(key, value) }

    fun putInt(key: String, value: Int) = setInt(key, value)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = setBoolean(key, value)

    fun addBoolean(key: String, value: Boolean) = setBoolean(key, value)

    /**
     * Logs the exception with the context set since the last report, then clears the context.
     */
    fun report(e: Throwable) {
        val logged = HashMap(values)
        severe("report: " + logged + "\n" + Log.getStackTraceString(e))
        logged.forEach { (k, v) -> values.remove(k, v) }
        crashReporter?.recordException(e)
    }

    @JvmStatic
    fun logError(e: Throwable) = report(e)

    fun logException(e: Throwable) = report(e)

    fun reportException(e: Throwable) = report(e)

    fun recordException(e: Throwable) = report(e)

    fun reportError(e: Throwable) = report(e)

    fun error(e: Throwable) = report(e)
}
