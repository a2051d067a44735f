package yo.host.service

import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.log

/**
 * Starts the ongoing notification service and refreshes it when the options change.
 */
class OngoingServiceController {
    var isStarted = false
        private set

    /**
     * Dispatched when the ongoing notification is switched on or off.
     */
    val onSwitch = ObservableValue<Event>()

    /**
     * The ongoing notification is shown while the service runs.
     */
    fun hasOngoingNotification(): Boolean = isStarted

    fun start() {
        isStarted = true
        onSwitch.dispatch(Event("ongoingSwitch"))
        if (OngoingNotificationService.debug) log("OngoingServiceController", "start()")
    }

    /**
     * The weather changed: the notification shows it again.
     */
    fun update() {
        refresh()
    }

    fun refresh() {
        if (OngoingNotificationService.debug) log("OngoingServiceController", "refresh(), started=$isStarted")
    }
}
