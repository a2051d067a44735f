package rs.core.event

/**
 * Base of the events that signals carry; target is the object the event is about.
 */
open class Event(val type: String) {
    var target: Any? = null
    var consumed = false

    /** The payload, for events that carry one (DataEvent). */
    open val data: Any? get() = null

    /**
     * Called by the signal once every listener has had the event.
     */
    open fun onDispatched() {
    }

    companion object {
        /**
         * The type of a plain change event.
         */
        @JvmStatic
        fun defaultType(): String = "change"

        @JvmStatic
        fun changeType(): String = defaultType()
    }
}
