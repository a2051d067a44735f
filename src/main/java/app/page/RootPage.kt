package app.page

import rs.core.event.ObservableValue
import rs.lib.mp.pixi.Container

/**
 * The GL window's top layer of pages over the landscape: the [progressPage] shown while a task of
 * the window runs. A change of whether a page is open is told to the listeners.
 */
class RootPage : Container() {
    private val onChange = ObservableValue<Boolean>()
    val progressPage = ProgressPage()
    var heightPx = 0
        private set

    init {
        name = "RootPage"
        addChild(progressPage)
    }

    fun interface Listener {
        fun onChange(value: Boolean)
    }

    fun addListener(listener: Listener) {
        onChange.add(listener::onChange)
    }

    fun updateHeight(height: Int) {
        heightPx = height
    }

    /**
     * A page that says what is loading (the location being opened) until it is closed.
     */
    inner class ProgressPage : Container() {
        var isOpen = false
            private set
        var locationId: String? = null
            private set

        init {
            visible = false
        }

        fun open() {
            if (isOpen) return
            isOpen = true
            visible = true
            onChange.dispatch(true)
        }

        fun close() {
            if (!isOpen) return
            isOpen = false
            visible = false
            locationId = null
            onChange.dispatch(false)
        }

        fun showLocation(id: String) {
            locationId = id
        }
    }
}
