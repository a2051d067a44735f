package net

import app.core.AppContext
import rs.core.event.Event
import rs.core.event.ObservableValue

/**
 * Tells the main thread of each HTTP request the app makes: its url and the tag (the task's owner).
 */
object RequestMonitor {
    @JvmStatic
    val onRequest = ObservableValue<RequestEvent>()

    class RequestEvent(val url: String?, val tag: String?) : Event("request")

    @JvmStatic
    fun requested(url: String?, tag: String?) {
        AppContext.mainThreadController.post { onRequest.dispatch(RequestEvent(url, tag)) }
    }
}
