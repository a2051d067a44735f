/*
 * Reports the system Data Saver state by asking ConnectivityManager afresh on each call. On the
 * first lockEvents() call it registers one broadcast receiver, which forwards every restriction
 * change to the shared observable as a null event.
 */
package network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import app.core.AppContext
import rs.core.event.ObservableValue

/**
 * Whether the app may use the network in the background: the system's Data Saver blocks it.
 * lockEvents() is dispatched when that changes.
 */
object InternetAccess {
    private val lockEvents = ObservableValue<Any?>()
    private var registered = false

    private val manager: ConnectivityManager
        get() = AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @JvmStatic
    fun isBlocked(): Boolean = manager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

    val isLocked: Boolean
        get() = isBlocked()

    @JvmStatic
    fun lockEvents(): ObservableValue<Any?> {
        // The flag stops later calls from registering a second receiver, so no events arrive until
        // lockEvents() has been called once.
        if (!registered) {
            registered = true
            AppContext.getContext().registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The event carries no value, so listeners call isBlocked() again to learn the
                    // new state.
                    lockEvents.dispatch(null)
                }
            }, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
        }
        return lockEvents
    }
}
