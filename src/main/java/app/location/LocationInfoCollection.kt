package app.location

/**
 * The loaded location infos by resolved id ([LocationId]'s), for callers that need one.
 */
object LocationInfoCollection {
    fun get(resolvedId: String): LocationInfo = LocationId.getOrThrow(resolvedId)
}
