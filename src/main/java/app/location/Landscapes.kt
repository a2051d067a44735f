package app.location

/**
 * Landscape files that a location change concerns.
 */
object Landscapes {
    class LandscapeItem(private val id: String, val version: Int, val path: String?) {
        fun getId(): String = id
    }
}
