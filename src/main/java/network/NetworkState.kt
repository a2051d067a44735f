/*
 * Answers online checks from activeNetworkInfo. On the first check, it registers a default-network
 * callback whose available and lost events become one argument-less signal, reachable under three
 * names. Until isConnected() has run once, no callback exists and the signal never fires.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.core.AppContext
import rs.core.event.Signal

/**
 * Whether the device is online, from Android's ConnectivityManager; [connectionSignal] is
 * dispatched on the main thread when a network comes or goes.
 */
object NetworkState {
    @JvmField
    val connectionSignal = Signal()

    @JvmStatic
    fun connectivityEvents(): Signal = connectionSignal

    @JvmStatic
    fun getOnChange(): Signal = connectionSignal

    private var watching = false

    private val manager: ConnectivityManager
        get() = AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The JVM name keeps this getter from clashing with the isConnected() function, which has the
     * same JVM signature.
     */
    @get:JvmName("isConnectedValue")
    val isConnected: Boolean
        get() = isConnected()

    @JvmStatic
    fun isConnected(): Boolean {
        watch()
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    private fun watch() {
        if (watching) return
        watching = true
        // Available and lost both dispatch the same signal, so listeners must call isConnected()
        // again to learn which way it went.
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed()

            override fun onLost(network: Network) = changed()
        })
    }

    private fun changed() {
        // Posting runs listeners on the main thread, whatever thread the system calls the callback
        // on.
        AppContext.mainThreadController.post { connectionSignal.dispatch() }
    }
}
