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

    /**
     * Adds a listener that is removed after its first call.
     */
    fun once(listener: () -> Unit) {
        lateinit var wrapper: () -> Unit
        wrapper = {
            remove(wrapper)
            listener()
        }
        add(wrapper)
    }

    fun addListener(listener: () -> Unit) = add(listener)

    fun addCallback(listener: () -> Unit) = add(listener)

    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun removeListener(listener: () -> Unit) = remove(listener)

    fun has(listener: () -> Unit): Boolean = listeners.contains(listener)

    /** Drops every listener. */
    fun clear() = listeners.clear()

    fun contains(listener: () -> Unit): Boolean = has(listener)

    fun subscribe(listener: () -> Unit) = add(listener)

    fun dispatch() {
        for (listener in listeners) {
            listener()
        }
    }

    fun fire() = dispatch()

    /**
     * The listeners take no event, so [event] goes no further.
     */
    fun fire(@Suppress("UNUSED_PARAMETER") event: Event) = dispatch()
}
