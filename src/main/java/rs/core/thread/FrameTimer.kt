package rs.core.thread

import rs.lib.mp.pixi.Ticker

/**
 * The frame clock of a thread: while it runs, the thread's ticker advances with each frame.
 */
class FrameTimer(private val ticker: Ticker) {
    fun start() {
        ticker.setPaused(false)
    }
}
