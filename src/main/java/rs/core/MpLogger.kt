package rs.core

import android.util.Log

private const val TAG = "yo"

private const val LOG_BUFFER_LIMIT = 100000

/**
 * The app's log: every line goes to the Android log and, while logToString is on, to a buffer
 * that buildLimitedLog reads back.
 */
object MpLogger {
    @JvmField
    var logToString = false

    private val buffer = StringBuilder()

    fun write(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
        if (logToString) {
            synchronized(buffer) {
                buffer.append(tag).append(": ").append(message).append('\n')
                if (buffer.length > 2 * LOG_BUFFER_LIMIT) buffer.delete(0, buffer.length - LOG_BUFFER_LIMIT)
            }
        }
    }

    /**
     * The last limit characters of the buffered log.
     */
    fun buildLimitedLog(limit: Int = LOG_BUFFER_LIMIT): String {
        synchronized(buffer) {
            return if (buffer.length <= limit) buffer.toString() else buffer.substring(buffer.length - limit)
        }
    }
}

fun p(message: String) = MpLogger.write(Log.DEBUG, TAG, message)

fun p(tag: String, message: String) = MpLogger.write(Log.DEBUG, tag, message)

fun printLog(message: String) = p(message)

fun log(message: String) = MpLogger.write(Log.INFO, TAG, message)

fun logDebug(message: String) = MpLogger.write(Log.DEBUG, TAG, message)

fun log(tag: String, message: String) = MpLogger.write(Log.INFO, tag, message)

fun logWithTag(tag: String, message: String) = log(tag, message)

fun logTagged(tag: String, message: String) = log(tag, message)

fun info(message: String) = MpLogger.write(Log.INFO, TAG, message)

fun logInfo(message: String) = MpLogger.write(Log.INFO, TAG, message)

fun logInfo(tag: String, message: String) = MpLogger.write(Log.INFO, tag, message)

fun logDebug(tag: String, message: String) = MpLogger.write(Log.DEBUG, tag, message)

/** A state that should not happen: logged, and reported to the crash log, without stopping. */
fun analyticsAssert(message: String) {
    severe(message)
    app.logging.AppLogger.report(IllegalStateException(message))
}

fun v(tag: String, message: String) = MpLogger.write(Log.VERBOSE, tag, message)

fun severe(message: String) = MpLogger.write(Log.ERROR, TAG, message)

fun severe(e: Throwable) = MpLogger.write(Log.ERROR, TAG, Log.getStackTraceString(e))

/** A stack trace as a report shows it: each line indented, "(none)" when there is none. */
fun formatStackTrace(stack: String?): String =
    stack?.lineSequence()?.joinToString("\n") { "    $it" } ?: "(none)"

/** The caller's stack trace as a report shows it. */
fun formatStackTrace(): String = formatStackTrace(Throwable().stackTraceToString())
