package notification

import app.tasks.Host

/**
 * The ongoing (status bar) notification: shown while its service runs.
 */
object OngoingNotification {
    val isShown: Boolean
        get() = Host.instance.ongoingServiceController?.hasOngoingNotification() == true
}
