package app.database

/**
 * A row of location (generated from Location.sq).
 */
data class Location(
    val id: String,
    val value: String,
) {
    /** The location's JSON (value). */
    val json: String
        get() = value
}
