package rs.core.event

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A signal without a payload: dispatch() calls each listener.
 */
open class Signal {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun add(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch() {
        for (listener in listeners) {
            listener()
        }
    }
}
