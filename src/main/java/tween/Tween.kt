/*
 * start records the property's current value and subscribes onTick to the target's ticker. Each
 * tick adds the ticker's delta and interpolates linearly, and cancel unsubscribes. The end value
 * and duration are read on every tick, so changing them mid-run changes the running tween.
 */
package tween

import rs.lib.mp.pixi.DisplayObject

/**
 * Moves one property of a display object ("y" or "alpha") to [target] over [duration] ms, on the
 * object's thread ticker; it ends early when the object is disposed.
 */
class Tween(private val target: DisplayObject, private val property: String = "y") {
    private var from = 0f
    private var to = 0f
    private var duration = 0L
    private var elapsed = 0L
    @get:JvmName("isRunningValue")
    var isRunning = false
        private set
    private val tick: () -> Unit = { onTick() }
    private var ticker: rs.lib.mp.pixi.Ticker? = null

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setTarget(value: Float) {
        to = value
    }

    fun setTargetY(value: Float) = setTarget(value)

    fun isRunning(): Boolean = isRunning

    fun start() {
        // Cancelling first keeps onTick from being registered twice on a restart.
        if (isRunning) cancel()
        from = get()
        elapsed = 0
        // A zero or negative duration sets the end value at once and never marks the tween
        // running.
        if (duration <= 0) {
            set(to)
            return
        }
        isRunning = true
        ticker = target.threadController.ticker.also { it.onTick.add(tick) }
    }

    fun cancel() {
        if (!isRunning) return
        isRunning = false
        ticker?.onTick?.remove(tick)
        ticker = null
    }

    private fun onTick() {
        if (target.isDisposed) {
            cancel()
            return
        }
        elapsed += ticker?.deltaMs ?: 0
        // For example, 200 ms into a 400 ms tween from y 0 to 80 puts y at 40; the cap at 1 keeps
        // a long last frame from overshooting.
        val t = (elapsed.toFloat() / duration).coerceAtMost(1f)
        set(from + (to - from) * t)
        if (t >= 1f) cancel()
    }

    /**
     * Any property name other than "alpha" drives y.
     */
    private fun get(): Float = if (property == "alpha") target.alpha else target.y

    private fun set(value: Float) {
        if (property == "alpha") target.alpha = value else target.y = value
    }
}
