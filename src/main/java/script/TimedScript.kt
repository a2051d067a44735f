package script

import rs.core.thread.ThreadController
import rs.core.thread.Threads
import rs.lib.mp.pixi.Ticker

/**
 * A script with a timer of its own: from start() until it finishes, its [ticker] ticks each frame
 * on the thread that started it, and while it plays tick() gets the milliseconds passed.
 */
open class TimedScript : Script() {
    val ticker = Ticker()
    private var play = true

    init {
        setTicker(ticker)
    }

    fun setPlay(value: Boolean) {
        play = value
        ticker.setPaused(!value)
    }

    override fun start() {
        super.start()
        scheduleFrame(checkNotNull(Threads.current()) { "TimedScript started on a thread without a looper" })
    }

    private fun scheduleFrame(thread: ThreadController) {
        thread.postDelayed({
            if (isRunning) {
                ticker.tick(System.currentTimeMillis())
                scheduleFrame(thread)
            }
        }, FRAME_MS)
    }

    override fun doTick(deltaMs: Long) {
        if (play) tick(deltaMs)
    }

    open fun tick(dt: Long) {
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
