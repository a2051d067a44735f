package rs.core.thread

import android.os.Handler
import android.os.Looper
import app.core.GlCallback
import rs.lib.mp.pixi.Ticker
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs work on one Looper thread: post queues it, execute runs it at once when already on that
 * thread.
 */
class ThreadController private constructor(private val looper: Looper) {
    private val handler = Handler(looper)

    /**
     * The clock of this thread's frames (the renderer on a GL thread ticks it).
     */
    val ticker = Ticker()
    val frameTimer = FrameTimer(ticker)

    @Volatile
    private var disposed = false

    /**
     * Set when the thread's owner is disposed: work still queued checks it and stops.
     */
    fun isDisposed(): Boolean = disposed

    fun markDisposed(value: Boolean) {
        disposed = value
    }

    val isStopped: Boolean
        get() = !looper.thread.isAlive

    fun isCurrentThread(): Boolean = Thread.currentThread() === looper.thread

    fun isMainThread(): Boolean = looper == Looper.getMainLooper()

    fun checkThread() {
        check(isCurrentThread()) { "Wrong thread: " + Thread.currentThread().name + ", expected " + looper.thread.name }
    }

    fun assertThread() = checkThread()

    fun assertCurrent() = checkThread()

    fun assertMain() = checkThread()

    /**
     * True while work posted here waits to run.
     */
    fun isBusy(): Boolean = handler.hasMessages(0)

    private val pending = java.util.concurrent.ConcurrentLinkedQueue<() -> Unit>()

    /** The work posted here and not yet run; flush() runs it now. */
    val queue = Queue()

    inner class Queue {
        fun flush() = this@ThreadController.flush()
    }

    /**
     * Each message runs its own block, unless flush() has run it already (a message dropped with
     * its looper's queue leaves no block to run later).
     */
    fun post(block: () -> Unit) {
        pending.add(block)
        handler.post { if (pending.remove(block)) block() }
    }

    /**
     * Runs now, on this thread, the work posted here and not yet run (in order).
     */
    fun flush() {
        checkThread()
        while (true) {
            val block = pending.poll() ?: break
            block()
        }
    }

    fun postCallback(callback: GlCallback) = post { callback.run() }

    fun post(callback: GlCallback) = postCallback(callback)

    /** Runs [callback] on this thread, after what is queued already. */
    fun queueEvent(callback: GlCallback) = postCallback(callback)

    fun postNext(block: () -> Unit) = post(block)

    fun enqueue(block: () -> Unit) = post(block)

    fun postLast(block: () -> Unit) = post(block)

    fun invokeLater(block: () -> Unit) = post(block)

    fun submit(block: () -> Unit) = post(block)

    fun createDeferrer(): Deferrer = Deferrer(this)

    fun postDelayed(block: () -> Unit, delayMs: Long) {
        handler.postDelayed(block, delayMs)
    }

    fun execute(block: () -> Unit) {
        if (isCurrentThread()) block() else post(block)
    }

    fun execute(callback: GlCallback) = execute { callback.run() }

    /**
     * Lets the work posted so far run; with wait the calling thread blocks until it has (at most
     * a few seconds). On this controller's own thread there is nothing to wait for.
     */
    fun flush(wait: Boolean) {
        if (isCurrentThread() || isStopped) return
        val done = java.util.concurrent.CountDownLatch(1)
        post { done.countDown() }
        if (wait) done.await(FLUSH_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val FLUSH_TIMEOUT_MS = 5000L
        private val controllers = ConcurrentHashMap<Looper, ThreadController>()

        /**
         * The one controller of the looper's thread.
         */
        @JvmStatic
        fun of(looper: Looper): ThreadController = controllers.getOrPut(looper) { ThreadController(looper) }
    }
}
