package app.core

object DebugFlags {
    @JvmField
    var isDebug = false

    /**
     * Keeps the last downloaded JSON text for inspection.
     */
    @JvmField
    var storeText = false

    /**
     * Saving recent locations throws on a duplicate id.
     */
    @JvmField
    var checkDuplicates = false

    /**
     * Saving or restoring recent locations throws when a favorite follows a non-favorite.
     */
    @JvmField
    var checkRecentOrder = false

    /**
     * Logs how long each Spine skeleton took to load.
     */
    @JvmField
    var loadTimeLog = false

    /** A beta build: it talks to the beta servers. */
    @JvmField
    var isBeta = false

    /** Actors log their scripts' start and finish. */
    @JvmField
    var verbose = false

    /** A developer's local build. */
    @JvmField
    var isLocalDebug = false
}
