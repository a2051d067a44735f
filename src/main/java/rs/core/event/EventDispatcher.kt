package rs.core.event

/**
 * Hands events to the listeners added to it.
 */
class EventDispatcher : ObservableValue<Event>()
