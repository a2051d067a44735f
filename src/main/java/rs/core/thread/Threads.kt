package rs.core.thread

import android.os.Looper

/**
 * The app's named threads.
 */
object Threads {
    @JvmStatic
    fun getMain(): ThreadController = ThreadController.of(Looper.getMainLooper())
}
