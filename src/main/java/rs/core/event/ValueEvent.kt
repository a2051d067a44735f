package rs.core.event

/**
 * An event that carries one [value].
 */
open class ValueEvent(val value: Any?) : Event("value")
