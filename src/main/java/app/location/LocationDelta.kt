package app.location

/** What changed in a location controller's location (its onChange data). */
typealias LocationDelta = RefreshFlags
