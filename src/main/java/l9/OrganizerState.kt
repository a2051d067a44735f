package l9

/**
 * A location's season map, "MM.DD:seasonId/MM.DD:seasonId/...", kept as the server gave it.
 */
class OrganizerState(private val map: String) {
    fun copy(): OrganizerState = OrganizerState(map)

    override fun toString(): String = map
}
