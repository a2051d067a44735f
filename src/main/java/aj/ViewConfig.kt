package aj

/**
 * View settings the host sets at start: isLive is false in a test run.
 */
object ViewConfig {
    @JvmField
    var isLive = true
}
