/*
 * Each listener is added only once, and is told only when setValue really changes the flag;
 * setting the same value again does nothing.
 */
package ee

/**
 * A loaded flag whose listeners hear each change of it.
 */
class LoadMonitor {
    fun interface Listener {
        fun onChange(value: Boolean)
    }

    private val listeners = ArrayList<Listener>()
    var value = false
        private set

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun setValue(value: Boolean) {
        if (this.value == value) return
        this.value = value
        // Loops over a copy, so a listener may add or remove listeners during its callback.
        for (listener in ArrayList(listeners)) listener.onChange(value)
    }
}
