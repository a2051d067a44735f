package app.settings

/**
 * A named settings entry's details (TypedName.details).
 */
class SettingsStore
