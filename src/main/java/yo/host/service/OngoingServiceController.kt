package yo.host.service

import rs.core.log

/**
 * Starts the ongoing notification service and refreshes it when the options change.
 */
class OngoingServiceController {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        if (OngoingNotificationService.debug) log("OngoingServiceController", "start()")
    }

    fun refresh() {
        if (OngoingNotificationService.debug) log("OngoingServiceController", "refresh(), started=$isStarted")
    }
}
