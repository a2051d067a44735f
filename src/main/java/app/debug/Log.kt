package app.debug

import rs.core.MpLogger
import rs.core.logInfo
import rs.core.p
import rs.core.severe

object Log {
    @JvmStatic
    fun debug(tag: String, message: String) = p(tag, message)

    @JvmStatic
    fun i(tag: String, message: String) = logInfo(tag, message)

    @JvmStatic
    fun w(tag: String, message: String) = MpLogger.write(android.util.Log.WARN, tag, message)

    @JvmStatic
    fun error(e: Throwable) = severe(e)

    @JvmStatic
    fun e(message: String) = severe(message)

    /**
     * Logs [format] filled with [args] (String.format).
     */
    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = logInfo(tag, format.format(*args))
}
