package j9

/**
 * The build's edition and what comes with it. Only the free edition is monetized (ads and
 * billing); the unlimited edition is the paid app.
 */
object BuildInfo {
    var edition = Edition.FREE
        private set

    /**
     * Whether the build shows the ongoing (status bar) notification.
     */
    @JvmField
    var ongoingNotification = true

    @JvmStatic
    fun setEdition(value: Edition) {
        edition = value
    }

    @JvmStatic
    fun isMonetized(): Boolean = edition == Edition.FREE

    @JvmStatic
    fun hasOngoingNotification(): Boolean = ongoingNotification
}
