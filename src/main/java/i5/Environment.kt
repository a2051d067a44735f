package i5

/**
 * How the host runs: debug or beta build, test run, and the screen that a debug build emulates.
 * Host sets these at start.
 */
object Environment {
    @JvmField
    var isDebug = false

    @JvmField
    var isBetaOrDebug = false

    @JvmField
    var isTestRun = false

    @JvmField
    var debugOverlay = false

    @JvmField
    var emulateScreen = false

    @JvmField
    var emulatedScreenWidth = 0

    @JvmField
    var emulatedScreenHeight = 0

    @JvmField
    var emulatedScreenDensity = 0
}
