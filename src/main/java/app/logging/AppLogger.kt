package app.logging

import android.util.Log
import rs.core.severe
import services.CrashReporter
import java.util.concurrent.ConcurrentHashMap

/**
 * Collects key/value context and reports non-fatal exceptions with it to the log.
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

    fun setString(key: String, value: String?) {
        values[key] = value.toString()
    }

    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())

    fun setInt(key: String, value: Int) = setString(key, value.toString())

    /**
     * Logs the exception with the context set since the last report, then clears the context.
     */
    fun report(e: Throwable) {
        severe("report: " + HashMap(values) + "\n" + Log.getStackTraceString(e))
        values.clear()
        crashReporter?.recordException(e)
    }
}
