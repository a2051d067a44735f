package app.landscape

import landscape.LandscapeContent
import landscape.LandscapeChangeEvent
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.Container
import swipe.CategoriesViewModel
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The place on the stage the current landscape shows in, under the [context] it was made for.
 * Setting [landscape] swaps the landscape's view in; resetLandscape() takes it out.
 */
class LandscapeNest(val context: LandscapeContext) : Container() {
    private var current: LandscapeContent? = null
    val onLandscapeChange = ObservableValue<LandscapeChangeEvent>()

    /** [onLandscapeChange] under the name the callers use. */
    val switchEvent: ObservableValue<LandscapeChangeEvent>
        get() = onLandscapeChange

    /** [onLandscapeChange] under the name the landscape panels use. */
    val landscapeChangeSignal: ObservableValue<LandscapeChangeEvent>
        get() = onLandscapeChange

    val categoriesViewModel = CategoriesViewModel()
    val gestureController = GestureController(this)

    var landscape: LandscapeContent
        get() = checkNotNull(current) { "LandscapeNest has no landscape" }
        set(value) {
            if (current === value) return
            val old = current
            resetLandscape()
            current = value
            value.onPrepare()
            addChild(value.view)
            onLandscapeChange.dispatch(LandscapeChangeEvent(old, value))
        }

    /** A nest that shows [landscape] from the start. */
    constructor(context: LandscapeContext, landscape: LandscapeContent) : this(context) {
        this.landscape = landscape
    }

    /** Lets the landscape take touches, or not. */
    fun setInteractionEnabled(value: Boolean) {
        isInteractive = value
    }

    /**
     * Takes the current landscape out and disposes it; it stays the nest's landscape while it is
     * disposed (the panel reads it as the cancel of a load that waits for a retry reaches it).
     */
    fun resetLandscape() {
        val old = current ?: return
        removeChild(old.view)
        old.dispose()
        current = null
    }
}
