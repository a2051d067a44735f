package app.location

/**
 * Landscape files that a location change concerns.
 */
object Landscapes {
    class LandscapeItem(private val id: String, val version: Int, val path: String?) {
        /** The landscape is new to the location. */
        var isNew = false

        /** The landscape changed and is to be downloaded again. */
        var isReloadPending = false

        fun getId(): String = id
    }
}
