package app.config

/**
 * Switches of the rain warning's parts: the screen-on check and its background work.
 */
object FeatureFlags {
    @JvmField
    var screenEventsEnabled = true

    @JvmField
    var rainWorkEnabled = true
}
