package device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.core.AppContext
import rs.core.event.Signal

/**
 * Tells when the screen comes on (the moment to bring what is shown up to date); events() is
 * dispatched on the main thread.
 */
object ConnectivityMonitor {
    private val events = Signal()
    private var registered = false

    @JvmStatic
    fun events(): Signal {
        if (!registered) {
            registered = true
            AppContext.getContext().registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    events.dispatch()
                }
            }, IntentFilter(Intent.ACTION_SCREEN_ON))
        }
        return events
    }
}
