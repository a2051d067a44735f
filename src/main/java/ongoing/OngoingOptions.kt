package ongoing

import j9.BuildInfo

/**
 * The ongoing notification's settings: it is on where the build has it.
 */
object OngoingOptions {
    @JvmStatic
    fun isEnabled(): Boolean = BuildInfo.hasOngoingNotification()
}
