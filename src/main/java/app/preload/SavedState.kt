package app.preload

/**
 * A window's state kept over its re-creation: the moment shown (local time and GMT, 0 when the
 * moment was live).
 */
class SavedState(val localTime: Long, val gmt: Long)
