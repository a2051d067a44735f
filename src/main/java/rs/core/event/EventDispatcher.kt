package rs.core.event

/**
 * A signal without a payload, under the name its callers use.
 */
open class EventDispatcher : Signal() {
    fun emit() = dispatch()
}
