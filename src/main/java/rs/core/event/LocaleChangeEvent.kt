package rs.core.event

/**
 * Dispatched when the active locale changes.
 */
class LocaleChangeEvent : Signal()
