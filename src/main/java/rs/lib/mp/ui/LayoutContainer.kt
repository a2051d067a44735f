package rs.lib.mp.ui

import app.control.Control
import layout.Layout

/**
 * A control whose children are placed by a [Layout]. With size tracking on, its size follows
 * what the layout measured; clipping hides what lies outside it.
 */
open class LayoutContainer(@get:JvmName("layoutValue") var layout: Layout? = null) : Control() {
    fun getLayout(): Layout? = layout

    var isSizeTracking = false
        private set

    fun setSizeTracking(value: Boolean) {
        if (isSizeTracking == value) return
        isSizeTracking = value
        invalidate()
    }

    /** A locked container takes no touches. */
    fun setLocked(value: Boolean) {
        isInteractive = !value
    }

    override fun doLayout() {
        val layout = layout ?: return
        val (w, h) = layout.apply(this)
        if (isSizeTracking) {
            setMeasuredSize(w, h)
        }
    }
}
