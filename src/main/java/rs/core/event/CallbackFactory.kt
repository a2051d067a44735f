package rs.core.event

/** Makes a listener of a function. */
object CallbackFactory {
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
}
