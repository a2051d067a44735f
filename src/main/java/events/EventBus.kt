package events

/**
 * Messages between a village's actors: a listener subscribes to a message type and is told of each
 * message of that type that is dispatched. A [EventMessage.persistent] message is also kept, and a
 * listener that subscribes to its type later is told of it at once.
 */
class EventBus {
    private val listeners = LinkedHashMap<String, MutableList<EventListener>>()
    private val kept = LinkedHashMap<String, EventMessage>()

    fun interface EventListener {
        fun onEvent(value: Any)
    }

    /**
     * [data] is the message's payload (an index, a direction); a [persistent] message stays for
     * later subscribers.
     */
    class EventMessage @JvmOverloads constructor(
        val type: String,
        val sender: Any?,
        val data: Any? = null,
        val persistent: Boolean = false,
        val isGlobal: Boolean = false
    ) {
        val name: String get() = type
        val source: Any? get() = sender
        @JvmName("getNameFn") fun getName(): String = type
        /** The actor script (a controller or a walker) that sent the message, if one did. */
        val target: rs.lib.mp.gl.actor.ActorScript? get() = sender as? rs.lib.mp.gl.actor.ActorScript
        val flags: Int get() = data as Int

        @JvmName("getTypeFn") fun getType(): String = type

        val value: Any? get() = data
    }

    fun subscribe(type: String, listener: EventListener) {
        val list = listeners.getOrPut(type) { ArrayList() }
        if (listener in list) return
        list.add(listener)
        kept[type]?.let { listener.onEvent(it) }
    }

    fun addListener(type: String, listener: EventListener) = subscribe(type, listener)

    fun addEventListener(type: String, listener: EventListener) = subscribe(type, listener)

    /** [listener] is told of every message, of any type (once, even if it subscribed to the type). */
    fun addListener(listener: EventListener) {
        if (listener !in anyListeners) anyListeners.add(listener)
    }

    private val anyListeners = ArrayList<EventListener>()

    fun removeListener(listener: EventListener) = unsubscribe(listener)

    fun post(message: EventMessage) = dispatch(message)

    fun send(message: EventMessage) = dispatch(message)

    /* The same for a listener typed by its message (rs.core.event.EventListener<EventMessage>). */
    private val typedListeners = HashMap<rs.core.event.EventListener<EventMessage>, EventListener>()

    fun subscribe(type: String, listener: rs.core.event.EventListener<EventMessage>) =
        subscribe(type, typedListeners.getOrPut(listener) { EventListener { listener.onEvent(it as EventMessage) } })

    fun addListener(type: String, listener: rs.core.event.EventListener<EventMessage>) = subscribe(type, listener)

    fun unsubscribe(listener: rs.core.event.EventListener<EventMessage>) {
        typedListeners.remove(listener)?.let { unsubscribe(it) }
    }

    fun removeListener(listener: rs.core.event.EventListener<EventMessage>) = unsubscribe(listener)

    fun unsubscribe(listener: EventListener) {
        for (list in listeners.values) list.remove(listener)
        anyListeners.remove(listener)
    }

    fun dispatch(message: EventMessage) {
        if (message.persistent) kept[message.type] = message
        val list = listeners[message.type] ?: emptyList()
        for (listener in list.toList() + anyListeners.filter { it !in list }) listener.onEvent(message)
    }

    /** Drops the kept message of [type]: later subscribers are no longer told of it. */
    fun cancel(type: String) {
        kept.remove(type)
    }

    fun dispose() {
        listeners.clear()
        anyListeners.clear()
        kept.clear()
    }
}
