package yo.host.service

/**
 * The foreground service behind the ongoing notification; debug turns on its log.
 */
object OngoingNotificationService {
    @JvmField
    var debug = false
}
