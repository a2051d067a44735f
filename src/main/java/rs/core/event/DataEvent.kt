package rs.core.event

/**
 * An event that carries a payload, read as [data] (or [value]).
 */
open class DataEvent(type: String, data: Any?) : ValueEvent(type, data) {
    override val data: Any?
        get() = value
}
