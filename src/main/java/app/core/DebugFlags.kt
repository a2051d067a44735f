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
     * Logs how long each Spine skeleton took to load.
     */
    @JvmField
    var loadTimeLog = false
}
