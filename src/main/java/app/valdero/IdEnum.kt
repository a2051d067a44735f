package app.valdero

/**
 * Values looked up by their id (findById); none are named yet.
 */
enum class IdEnum(val id: String)
