package yo.host.service

/**
 * The foreground service behind the ongoing notification; debug turns on its log.
 */
object OngoingNotificationService {
    @JvmField
    var debug = false

    var isDebug: Boolean
        get() = debug
        set(value) {
            debug = value
        }
}
