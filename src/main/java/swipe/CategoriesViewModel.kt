package swipe

import rs.core.event.ObservableValue
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Ticker

/**
 * Swipes an attached display object between [getStateCount] resting states along one axis. State
 * k rests at position -k * distance * direction; a drag moves the position, a release settles on
 * the nearest state, a tap toggles between the first two. [onStart] fires when a swipe begins,
 * [onPositionChange] on each move and [onComplete] when the position comes to rest.
 */
class CategoriesViewModel {
    val onStart = ObservableValue<SwipeEvent>()
    val onPositionChange = ObservableValue<Any?>()
    val onComplete = ObservableValue<Any?>()
    var direction = 1
    @get:JvmName("isOpenValue")
    var isOpen = false

    fun isOpen(): Boolean = isOpen
    private var axis = 0
    private var stateCount = 2
    private var distance = 0f
    private var minOffset = 0f
    private var maxOffset = 0f
    private var durationMs = 0L
    private var overshootEnabled = true
    private var state = 0
    private var position = 0f
    private var target: DisplayObject? = null
    private var pressCoord = Float.NaN
    private var pressPosition = 0f
    private var dragging = false
    private var animFrom = 0f
    private var animTo = 0f
    private var animElapsed = 0L
    private var ticker: Ticker? = null
    private val tick: () -> Unit = { onTick() }
    private val motionListener: (MotionEvent) -> Unit = { onMotion(it) }

    fun setAxis(value: Int) {
        axis = value
    }

    fun setStateCount(value: Int) {
        stateCount = value
    }

    fun getDistance(): Float = distance

    fun setDistance(value: Float) {
        distance = value
    }

    fun setMinOffset(value: Float) {
        minOffset = value
    }

    fun setMaxOffset(value: Float) {
        maxOffset = value
    }

    fun setDuration(ms: Long) {
        durationMs = ms
    }

    fun setOvershootEnabled(value: Boolean) {
        overshootEnabled = value
    }

    fun getPosition(): Float = position

    fun getState(): Int = state

    /** Puts the position at the state's rest at once. */
    fun setState(value: Int) {
        stopAnimation()
        state = value
        setPosition(restOf(value))
    }

    fun close() {
        animateTo(0)
        isOpen = false
    }

    /** Moves the position to the current state's rest again, after a distance change. */
    fun refresh() {
        if (ticker == null) setPosition(restOf(state))
    }

    fun animateTo(value: Int) {
        state = value
        animateToPosition(restOf(value))
    }

    fun animateToPosition(value: Float) {
        stopAnimation()
        animFrom = position
        animTo = value
        animElapsed = 0
        val t = target
        if (durationMs <= 0 || t == null) {
            setPosition(value)
            onComplete.dispatch(null)
            return
        }
        ticker = t.threadController.ticker.also { it.onTick.add(tick) }
    }

    fun attach(value: DisplayObject) {
        detach()
        target = value
        value.onMotion.add(motionListener)
    }

    fun detach() {
        target?.onMotion?.remove(motionListener)
        target = null
        stopAnimation()
    }

    private fun restOf(s: Int): Float = -s * distance * direction

    private fun setPosition(value: Float) {
        position = value
        onPositionChange.dispatch(null)
    }

    private fun stopAnimation() {
        ticker?.onTick?.remove(tick)
        ticker = null
    }

    private fun onTick() {
        val t = ticker ?: return
        animElapsed += t.deltaMs
        val k = (animElapsed.toFloat() / durationMs).coerceAtMost(1f)
        setPosition(animFrom + (animTo - animFrom) * k)
        if (k >= 1f) {
            stopAnimation()
            onComplete.dispatch(null)
        }
    }

    private fun onMotion(e: MotionEvent) {
        val coord = if (axis == 1) e.stageY else e.stageX
        when {
            e.isDown() -> {
                pressCoord = coord
                pressPosition = position
                dragging = false
            }
            e.isMove() && !pressCoord.isNaN() -> {
                if (!dragging) {
                    dragging = true
                    stopAnimation()
                    onStart.dispatch(SwipeEvent(false))
                }
                val low = restOf(stateCount - 1).coerceAtMost(restOf(0)) - (if (overshootEnabled) minOffset else 0f)
                val high = restOf(stateCount - 1).coerceAtLeast(restOf(0)) + (if (overshootEnabled) maxOffset else 0f)
                setPosition((pressPosition + coord - pressCoord).coerceIn(low, high))
            }
            (e.isUp() || e.isCancel()) && !pressCoord.isNaN() -> {
                pressCoord = Float.NaN
                if (dragging) {
                    dragging = false
                    val nearest = (0 until stateCount).minByOrNull { kotlin.math.abs(restOf(it) - position) } ?: 0
                    animateTo(nearest)
                } else if (e.isTap() && stateCount > 1) {
                    onStart.dispatch(SwipeEvent(true))
                    animateTo(if (state == 0) 1 else 0)
                }
            }
        }
    }
}
