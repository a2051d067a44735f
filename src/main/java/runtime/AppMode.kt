package runtime

import app.core.DebugFlags

/**
 * How the app runs: debug, testing, and the special display modes (immersive, kiosk).
 */
object AppMode {
    val isDebug: Boolean
        get() = DebugFlags.isDebug

    @JvmField
    var isTesting = false

    @JvmField
    var isImmersiveMode = false

    @JvmField
    var isKioskMode = false

    /**
     * A tap on the landscape first expands the collapsed time bar.
     */
    @JvmField
    var isTouchBackEnabled = false

    @JvmField
    var isEditionCheckDisabled = false

    @JvmStatic
    fun setTesting(value: Boolean) {
        isTesting = value
    }
}
