package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}

/**
 * The listener that runs [block].
 */
fun <T> createListener(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
