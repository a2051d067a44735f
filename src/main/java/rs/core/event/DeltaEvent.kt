package rs.core.event

/**
 * An event that carries what changed, as [delta] (or [data]).
 */
class DeltaEvent(type: String, delta: Any?) : DataEvent(type, delta) {
    val delta: Any?
        get() = data
}
