package app.core

/**
 * What the user's license opens.
 */
enum class LicenseLevel {
    FREE
}
