package app.valdero

/**
 * Values looked up by their id (findById); the first commit names none.
 */
enum class IdEnum(val id: String)
