/*
 * Forwards down events from one display object to a callback; attach hooks a single shared
 * listener onto a target, and dispose unhooks it and clears both references.
 */
package rs.lib.mp.ui

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MotionEvent

/**
 * Reports every press on an attached display object to a [Callback].
 */
class TouchTracker {
    fun interface Callback {
        fun onTouch(e: MotionEvent)
    }

    private var target: DisplayObject? = null
    private var callback: Callback? = null
    private val motionListener: (MotionEvent) -> Unit = { e -> if (e.isDown()) callback?.onTouch(e) }

    fun attach(value: DisplayObject, callback: Callback) {
        // Unhooks any earlier target first, so only one is ever tracked.
        dispose()
        target = value
        this.callback = callback
        value.onMotion.add(motionListener)
    }

    fun dispose() {
        target?.onMotion?.remove(motionListener)
        target = null
        callback = null
    }
}
