package app.debug

import rs.core.logInfo
import rs.core.severe

object Log {
    @JvmStatic
    fun i(tag: String, message: String) = logInfo(tag, message)

    @JvmStatic
    fun error(e: Throwable) = severe(e)
}
