/*
 * Keeps an optional current value and a list of listeners, which are lambdas or EventListener
 * objects stored together as Any. setValue stores the value and then dispatches it, while fire and
 * notifyChanged dispatch without storing it. Dispatch calls the listeners in the order they were
 * added, then calls onDispatched when the value is an Event. The many other add, once and remove
 * names all route to these few methods.
 */
package rs.core.event

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A signal that hands each dispatched value to its listeners, which are (T) -> Unit functions or
 * EventListener objects; setValue keeps the value and dispatches it.
 */
open class ObservableValue<T> @JvmOverloads constructor(initialValue: T? = null) {
    /**
     * The list is copy-on-write, so a listener may remove itself or others during dispatch; the
     * loop reads a snapshot, so a listener removed mid-dispatch still gets the current value.
     * Adding the same listener twice means it is called twice.
     */
    private val listeners = CopyOnWriteArrayList<Any>()

    private var current: T? = initialValue

    /**
     * Setting it is setValue.
     */
    @set:JvmName("assignValue")
    @Suppress("UNCHECKED_CAST")
    var value: T?
        get() = current
        set(value) = setValue(value as T)

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun add(listener: EventListener<in T>) {
        listeners.add(listener)
    }

    /**
     * Adds a listener that is removed after its first call.
     */
    fun once(listener: (T) -> Unit) {
        // The list holds this wrapper, not the caller's listener, so calling remove(listener) with
        // the original will not find it.
        lateinit var wrapper: (T) -> Unit
        wrapper = {
            remove(wrapper)
            listener(it)
        }
        add(wrapper)
    }

    fun once(listener: EventListener<in T>) {
        once { value: T -> listener.onEvent(value) }
    }

    fun addListener(listener: (T) -> Unit) = add(listener)

    fun addListener(listener: EventListener<in T>) = add(listener)

    fun listen(listener: (T) -> Unit) = add(listener)

    fun listen(listener: EventListener<in T>) = add(listener)

    fun subscribe(listener: (T) -> Unit) = add(listener)

    fun subscribe(listener: EventListener<in T>) = add(listener)

    fun observe(listener: (T) -> Unit) = add(listener)

    fun listenForDelta(listener: (T) -> Unit) = add(listener)

    fun addOnce(listener: (T) -> Unit) = once(listener)

    fun subscribeOnce(listener: (T) -> Unit) = once(listener)

    fun addOnce(listener: EventListener<in T>) = once(listener)

    fun addOnceListener(listener: EventListener<in T>) = once(listener)

    fun remove(listener: Any) {
        listeners.remove(listener)
    }

    fun removeListener(listener: Any) = remove(listener)

    fun unlisten(listener: Any) = remove(listener)

    fun unsubscribe(listener: Any) = remove(listener)

    fun hasListener(listener: Any): Boolean = listeners.contains(listener)

    fun removeObserver(listener: Any) = remove(listener)

    /** Drops every listener. */
    fun dispose() = removeAll()

    fun has(listener: Any): Boolean = hasListener(listener)

    fun removeAll() {
        listeners.clear()
    }

    fun clear() = removeAll()

    /**
     * The value is stored first, so listeners that read value during dispatch see the new value.
     */
    fun setValue(value: T) {
        current = value
        dispatch(value)
    }

    fun set(value: T) = setValue(value)

    /**
     * The stored value stays as it was; only the listeners hear this value.
     */
    fun fire(value: T) = dispatch(value)

    fun notifyChanged(value: T) = dispatch(value)

    @Suppress("UNCHECKED_CAST")
    open fun dispatch(value: T) {
        for (listener in listeners) {
            // A fun-interface EventListener is checked before the lambda cast, so objects built
            // with createListener take the onEvent path.
            if (listener is EventListener<*>) {
                (listener as EventListener<T>).onEvent(value)
            } else {
                (listener as (T) -> Unit)(value)
            }
        }
        if (value is Event) {
            value.onDispatched()
        }
    }
}
