package rs.core.thread

import android.os.Looper

/**
 * The controller of the calling thread.
 */
object ThreadUtil {
    /** Null on a thread without a looper. */
    @JvmStatic
    fun getCurrentController(): ThreadController? = Looper.myLooper()?.let { ThreadController.of(it) }

    @JvmStatic
    fun getCurrent(): ThreadController = checkNotNull(getCurrentController()) { "The thread has no looper: " + Thread.currentThread().name }
}
