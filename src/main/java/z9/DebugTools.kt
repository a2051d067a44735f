package z9

import android.app.Application
import rs.core.log

/**
 * Debug build tools, installed by Host in debug builds.
 */
object DebugTools {
    @JvmStatic
    fun install(application: Application) {
        log("DebugTools", "install()")
    }
}
