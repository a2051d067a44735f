package rs.core.event

/**
 * An event about [target].
 */
class TargetEvent(type: String, target: Any?) : Event(type) {
    init {
        this.target = target
    }
}
