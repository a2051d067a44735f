package rs.core.event

/**
 * An event that carries a payload.
 */
open class DataEvent(type: String, val data: Any?) : Event(type)
