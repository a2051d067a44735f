package rs.core.event

/**
 * An event that carries what changed, as [delta].
 */
class DeltaEvent(type: String, val delta: Any?) : Event(type)
