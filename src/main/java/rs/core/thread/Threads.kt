package rs.core.thread

import android.os.Looper

/**
 * The thread controllers by thread: the calling thread's (null on a thread without a looper) and
 * the main one.
 */
object Threads {
    fun current(): ThreadController? = Looper.myLooper()?.let { ThreadController.of(it) }

    fun getMainThreadController(): ThreadController = ThreadController.of(Looper.getMainLooper())

    @JvmStatic
    fun getMain(): ThreadController = getMainThreadController()
}
