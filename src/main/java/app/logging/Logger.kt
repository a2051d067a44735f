package app.logging

import app.debug.Log
import rs.core.log
import java.util.Locale

object Logger {
    @JvmField
    var enabled: Boolean = true

    /**
     * One argument that may be null (formatted as "null").
     */
    @JvmStatic
    fun logDebug(tag: String?, message: String, arg: Any?) = logDebug(tag, message, arg.toString())

    @JvmStatic
    fun logDebug(tag: String?, message: String, vararg args: Any) {
        if (!enabled) return
        // Arguments are formatted with Locale.US so numbers keep the same digits and separators
        // whatever the device locale; with no arguments the message is used as is, so a literal
        // '%' is left alone.
        val formattedString: String = if (args.isNotEmpty()) args.run { String.format(Locale.US, message, *args) } else message
        log("AuthorLandscape.ValdeRo", "[$tag]: $formattedString")
    }

    @JvmStatic
    fun logInfo(tag: String?, message: String, vararg args: Any) {
        if (!enabled) return
        val formattedString: String = if (args.isNotEmpty()) args.run { String.format(Locale.US, message, *args) } else message
        Log.i("AuthorLandscape.ValdeRo", "[$tag]: $formattedString")
    }

    @JvmStatic
    fun log(message: String) = logDebug(null, message)

    @JvmStatic
    fun logFormat(tag: String?, message: String, vararg args: Any) = logDebug(tag, message, *args)

    @JvmStatic
    fun info(tag: String?, message: String) = logInfo(tag, message)

    fun debug(tag: String?, message: String) = logDebug(tag, message)

    fun warn(tag: String?, message: String) = logWarning(tag, message)

    @JvmStatic
    fun warn(message: String) = logWarning(null, message)

    @JvmStatic
    fun logError(e: Throwable) {
        // Errors are logged even when enabled is false.
        Log.error(e)
    }

    @JvmStatic
    fun logWarning(tag: String?, message: String, vararg args: Any) {
        if (!enabled) return
        val formattedString: String = if (args.isNotEmpty()) args.run { String.format(Locale.US, message, *args) } else message
        // Warnings go out through logDebug, so the tag is wrapped twice, e.g.
        // "[AuthorLandscape.ValdeRo]: [tag]: text".
        Logger.logDebug("AuthorLandscape.ValdeRo", "[$tag]: $formattedString")
    }
}
