package androidlog

import android.util.Log
import host.Logger

/**
 * Writes to Android's log.
 */
class AndroidLogger : Logger {
    override fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
