package rs.core.event

/**
 * An event that carries one [value].
 */
open class ValueEvent(type: String, val value: Any?) : Event(type) {
    constructor(value: Any?) : this("value", value)
}
