package yo.core.location

/**
 * A location that is already among the recent locations was added again.
 */
class DuplicateRecentLocationException(message: String) : IllegalStateException(message)
