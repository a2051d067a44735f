/*
 * Renders one line of text over a host container and drives its alpha by elapsed time. The setters
 * only store the position, alignment, timings and colour, so they must run before start(). start()
 * measures and places the text, adds the message to the host and subscribes onTick to the ticker.
 * onTick accumulates ticker deltas into an age and maps it through fade in, hold and fade out.
 * finish() unsubscribes, disposes and reports the end. Fade durations are given in seconds, but
 * the life time is given in milliseconds.
 */
package landscape.ui

import rs.core.event.ObservableValue
import rs.lib.mp.pixi.Container
import text.TextField
import text.TextStyle

/**
 * A message that floats over the landscape: [start] adds it to its parent, it fades in, stays for
 * its life time, fades out ([onHide] when the fade out begins) and leaves ([onFinish]).
 */
class FloatingMessage(fontStyle: TextStyle, private val host: Container) : Container() {
    val textField = TextField(fontStyle)
    val onHide = ObservableValue<Any?>()
    val onFinish = ObservableValue<Any?>()
    private var centerX = 0f
    private var topY = 0f
    private var alignment = 0
    private var fadeInMs = 0L
    private var fadeOutMs = 0L
    private var lifeTimeMs = 0L
    private var ageMs = 0L
    private var hidden = false
    private val tick: () -> Unit = { onTick() }

    init {
        addChild(textField)
    }

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setTopY(value: Float) {
        topY = value
    }

    /** 0 left of the centre x, 1 centred on it, 2 right of it. */
    fun setAlignment(value: Int) {
        alignment = value
    }

    fun setFadeInDuration(seconds: Float) {
        // The seconds are stored as whole milliseconds; for example, 0.3 becomes 300.
        fadeInMs = (seconds * 1000).toLong()
    }

    fun setFadeOutDuration(seconds: Float) {
        fadeOutMs = (seconds * 1000).toLong()
    }

    fun setLifeTime(ms: Long) {
        lifeTimeMs = ms
    }

    fun setTextColor(color: Int) {
        textField.color = color
    }

    fun setTextAlpha(value: Float) {
        textField.alpha = value
    }

    fun start() {
        // The text must be validated first so that its width is measured before the alignment uses
        // it.
        textField.validate()
        // For example, with centerX 200 and a width of 80, alignment 1 gives x 160, alignment 2
        // gives 120, and any other value gives 200.
        x = when (alignment) {
            1 -> centerX - textField.width / 2
            2 -> centerX - textField.width
            else -> centerX
        }
        y = topY
        // The message starts transparent only when it has a fade in; otherwise it shows fully from
        // the first frame.
        alpha = if (fadeInMs > 0) 0f else 1f
        host.addChild(this)
        threadController.ticker.onTick.add(tick)
    }

    private fun onTick() {
        ageMs += threadController.ticker.deltaMs
        // For example, with fade in 300, life 2000 and fade out 500: at age 150 the alpha is 0.5,
        // from 300 to 2299 it is 1, at 2550 it is 0.5, and from 2800 on the message finishes. A
        // zero duration never reaches its division because its branch is skipped.
        val hideAt = fadeInMs + lifeTimeMs
        when {
            ageMs < fadeInMs -> alpha = ageMs.toFloat() / fadeInMs
            ageMs < hideAt -> alpha = 1f
            ageMs < hideAt + fadeOutMs -> {
                if (!hidden) {
                    hidden = true
                    onHide.dispatch(null)
                }
                alpha = 1f - (ageMs - hideAt).toFloat() / fadeOutMs
            }
            else -> finish()
        }
    }

    private fun finish() {
        threadController.ticker.onTick.remove(tick)
        // This makes onHide fire exactly once, even when the fade out was skipped.
        if (!hidden) {
            hidden = true
            onHide.dispatch(null)
        }
        dispose()
        onFinish.dispatch(null)
    }
}
