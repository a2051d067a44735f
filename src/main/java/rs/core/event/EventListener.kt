package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
