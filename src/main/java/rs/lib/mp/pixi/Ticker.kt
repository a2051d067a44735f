package rs.lib.mp.pixi

import java.util.concurrent.CopyOnWriteArrayList
import rs.core.event.Signal

/**
 * The renderer's clock: each frame, tick(frameTimeMs) advances timeMs by the time passed since the
 * last frame (none while paused) and dispatches onTick.
 */
class Ticker {
    val onTick = TickSignal()
    var timeMs = 0L
        private set
    var deltaMs = 0L
        private set

    val delta: Long
        get() = deltaMs
    private var lastRealMs = -1L
    private var paused = false

    fun isPaused(): Boolean = paused

    fun setPaused(value: Boolean) {
        paused = value
        lastRealMs = -1L
    }

    /**
     * Dispatches onTick again at the last frame's time, with no time passed.
     */
    fun tick() {
        deltaMs = 0L
        onTick.dispatch()
        onTick.dispatchTime(deltaMs)
    }

    fun tick(realMs: Long) {
        deltaMs = if (lastRealMs < 0 || paused) 0L else realMs - lastRealMs
        lastRealMs = realMs
        timeMs += deltaMs
        onTick.dispatch()
        onTick.dispatchTime(deltaMs)
    }
}

/**
 * The ticker's signal: its listeners take nothing, or the milliseconds passed since the last frame.
 */
class TickSignal : Signal() {
    private val timeListeners = CopyOnWriteArrayList<(Long) -> Unit>()

    fun add(listener: (Long) -> Unit) {
        timeListeners.add(listener)
    }

    fun remove(listener: (Long) -> Unit) {
        timeListeners.remove(listener)
    }

    fun dispatchTime(deltaMs: Long) {
        for (listener in timeListeners) listener(deltaMs)
    }
}
