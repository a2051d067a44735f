package rs.core.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Runs work on one Looper thread: post queues it, execute runs it at once when already on that
 * thread, cancelPending drops what is queued and not yet run.
 */
class ThreadController private constructor(private val looper: Looper) {
    private val handler = Handler(looper)
    private val queue = ConcurrentLinkedQueue<() -> Unit>()
    private val runNext = Runnable { queue.poll()?.invoke() }

    val isStopped: Boolean
        get() = !looper.thread.isAlive

    fun isCurrentThread(): Boolean = Thread.currentThread() === looper.thread

    fun checkThread() {
        check(isCurrentThread()) { "Wrong thread: " + Thread.currentThread().name + ", expected " + looper.thread.name }
    }

    fun isBusy(): Boolean = queue.isNotEmpty()

    fun post(block: () -> Unit) {
        queue.add(block)
        handler.post(runNext)
    }

    fun postNext(block: () -> Unit) = post(block)

    fun execute(block: () -> Unit) {
        if (isCurrentThread()) block() else post(block)
    }

    fun cancelPending() {
        queue.clear()
    }

    companion object {
        private val controllers = ConcurrentHashMap<Looper, ThreadController>()

        /**
         * The one controller of the looper's thread.
         */
        @JvmStatic
        fun of(looper: Looper): ThreadController = controllers.getOrPut(looper) { ThreadController(looper) }
    }
}
