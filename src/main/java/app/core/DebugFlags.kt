package app.core

import app.logging.AppLogger

object DebugFlags {
    /** The creatures' size unit: their bodies are scaled down by it. */
    var unitScale = 1f

    /** Slows the timed debug and demo scripts down by this factor. */
    var timeFactor = 1f

    /** The village's scripted scenes wait (the grandpa picks no new scene). */
    var isActionsPaused = false

    @JvmField
    var isDebug = false

    val debug: Boolean
        get() = isDebug

    val DEBUG: Boolean
        get() = isDebug

    val isEnabled: Boolean
        get() = isDebug

    val IS_ENABLED: Boolean
        get() = isDebug

    val enabled: Boolean
        get() = isDebug

    val logScripts: Boolean
        get() = isDebug

    /** The app replays recorded weather: no downloads are scheduled. */
    val isRepeat: Boolean
        get() = false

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

    /** Verbose logs: actors' scripts' start and finish, the landscape organizer's arguments. */
    @JvmField
    var verbose = false

    val verboseLogging: Boolean
        get() = verbose

    /** The schedules of background checks (the rain warning's alarm) go to the log. */
    @JvmField
    var logSchedule = false

    /** Debug toasts show, and the main screen's test runs (TestController) are on. */
    @JvmField
    var showDebugToasts = false

    /** A developer's local build. */
    @JvmField
    var isLocalDebug = false

    @JvmField
    var logTasks = false

    @JvmField
    var logEvents = false

    @JvmField
    var strictChecks = false

    val strictMode: Boolean
        get() = strictChecks

    /** The village's actors stand still: no scene scripts start. */
    @JvmField
    var noScripts = false

    val isScriptsDisabled: Boolean get() = noScripts

    /** Set while tests run. */
    @JvmField
    var isTest = false

    /** The village's cat runs its script. */
    @JvmField
    var catEnabled = false

    /** Mock landscapes are listed with the native ones. */
    @JvmField
    var IS_MOCK_ENABLED = false

    /** The village's actors play no idle rounds between their scenes. */
    @JvmField
    var idleDisabled = false

    /** The village's cows stay away. */
    @JvmField
    var isLifeDisabled = false

    /** Automated tests run the app: no sensors, no prompts. */
    @JvmField
    var isTestMode = false

    /** The app runs with no screen to show. */
    @JvmField
    var isHeadless = false

    /** Ads are not set up (also for tests). */
    @JvmField
    var hideAds = false

    @JvmField
    var hideAdsForTest = false

    /** A fixed GL surface size in pixels; -1 fills the main layout. */
    @JvmField
    var surfaceWidth = -1

    @JvmField
    var surfaceHeight = -1

    /** The GL surface reports frames to the window's render monitor. */
    @JvmField
    var isGlDebug = false

    /**
     * Reports a state that should not happen, without stopping the app.
     */
    @JvmStatic
    fun report(message: String) {
        AppLogger.report(IllegalStateException(message))
    }

    @JvmStatic
    fun reportWithDetails(message: String, details: String) {
        AppLogger.setString("details", details)
        report(message)
    }

    @JvmStatic
    fun report(message: String, details: String) = reportWithDetails(message, details)

    @JvmStatic
    fun log(message: String, details: String) = reportWithDetails(message, details)

    @JvmStatic
    fun logError(message: String, details: String) = reportWithDetails(message, details)

    /** Keeps the egg hunt off whatever its options say. */
    @JvmField
    var eggHuntDisabled = false

    /** Hides the HUD's weather widgets, for clean landscape views. */
    @JvmField
    var isHudHidden = false

    /** Screenshots for the store: the HUD shows no live widgets. */
    @JvmField
    var isScreenshotMode = false


    /** The forecast settings offer every forecast provider, not only the best matches. */
    @JvmField
    var debugForecastProviders = false

    /** Location weather and moment updates stay off (for still screenshots). */
    @JvmField
    var disableUpdates = false
}
