/*
 * Maps many logging call styles onto the rs.core logger. Info-level calls go to logInfo, warnings
 * go to MpLogger at Android's WARN level, errors go to severe, and debug(tag, message) goes to p.
 * Several names just forward to one another, so callers written in different styles can share this
 * object.
 */
package app.debug

import rs.core.MpLogger
import rs.core.logInfo
import rs.core.p
import rs.core.severe

object Log {
    /** Debug lines are written only in a debug build. */
    val isEnabled: Boolean
        get() = app.core.DebugFlags.isDebug

    @JvmStatic
    fun debug(tag: String, message: String) = p(tag, message)

    @JvmStatic
    fun i(tag: String, message: String) = logInfo(tag, message)

    @JvmStatic
    fun w(tag: String, message: String) = MpLogger.write(android.util.Log.WARN, tag, message)

    /**
     * Ends in p, the same as debug(tag, message).
     */
    @JvmStatic
    fun d(tag: String, message: String) = debug(tag, message)

    /**
     * Logs [format] filled with [args] (String.format).
     */
    @JvmStatic
    fun iFormat(tag: String, format: String, vararg args: Any?) = i(tag, String.format(format, *args))

    @JvmStatic
    fun info(message: String) = logInfo(message)

    /**
     * Untagged warnings use the fixed tag "yo".
     */
    @JvmStatic
    fun warn(message: String) = MpLogger.write(android.util.Log.WARN, "yo", message)

    fun warning(message: String) = warn(message)

    @JvmStatic
    fun warning(tag: String, message: String) = w(tag, message)

    /**
     * Logs [format] filled with [args] (String.format) as a warning.
     */
    @JvmStatic
    fun warning(tag: String, format: String, vararg args: Any?) = w(tag, String.format(format, *args))

    @JvmStatic
    fun error(e: Throwable) = severe(e)

    @JvmStatic
    fun error(message: String) = severe(message)

    @JvmStatic
    fun exception(e: Throwable) = error(e)

    @JvmStatic
    fun e(message: String) = severe(message)

    /**
     * Logs [format] filled with [args] (String.format).
     */
    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = logInfo(tag, format.format(*args))

    /**
     * The spread arguments select the vararg overload, so this logs through logInfo, not p.
     */
    @JvmStatic
    fun debugFormat(tag: String, format: String, vararg args: Any?) = debug(tag, format, *args)
}
