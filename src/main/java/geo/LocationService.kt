package geo

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import app.geo.GeoLocation
import rs.core.RsError
import rs.core.event.ObservableValue
import rs.core.event.Signal
import android.location.LocationManager as AndroidLocationManager

/**
 * The device's location service, over Android's LocationManager: one-fix requests
 * ([createRequestTask]) and continuous monitoring; fixes go to [getOnLocation], failures to
 * [getOnError].
 */
open class LocationService(private val context: Context) {
    private val onLocation = ObservableValue<GeoLocation?>()
    private val onError = ObservableValue<RsError>()
    private val onStopRequest = Signal()
    private var monitoring = false

    private val monitorListener = LocationListener { location -> dispatchLocation(location) }

    private val androidManager: AndroidLocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as AndroidLocationManager

    fun getOnLocation(): ObservableValue<GeoLocation?> = onLocation

    fun getOnError(): ObservableValue<RsError> = onError

    /**
     * Dispatched when the service can no longer run, so the app stops asking it.
     */
    fun getOnStopRequest(): Signal = onStopRequest

    /** Android's location manager needs no connection: there is nothing to start. */
    fun start() {
    }

    /** Stops the monitoring; a later request (a fix, or monitoring) asks the device again. */
    fun stop() {
        stopMonitoring()
    }

    fun isMonitoring(): Boolean = monitoring

    @SuppressLint("MissingPermission")
    fun startMonitoring() {
        val provider = findProvider() ?: return
        try {
            androidManager.requestLocationUpdates(provider, MONITOR_INTERVAL_MS, 0f, monitorListener, Looper.getMainLooper())
            monitoring = true
        } catch (e: SecurityException) {
            onError.dispatch(RsError("permission", "Location permission missing"))
            onStopRequest.dispatch()
        }
    }

    fun stopMonitoring() {
        if (!monitoring) return
        monitoring = false
        androidManager.removeUpdates(monitorListener)
    }

    /**
     * A task that waits for one fix.
     */
    fun createRequestTask(): AndroidLocationTask? = AndroidLocationTask(this)

    fun dispose() {
        stop()
        onLocation.removeAll()
        onError.removeAll()
    }

    /**
     * The enabled provider the fixes come from: fused, network, then GPS.
     */
    internal fun findProvider(): String? {
        val enabled = androidManager.getProviders(true)
        return PROVIDERS.firstOrNull { it in enabled }
    }

    internal fun requestOne(provider: String, listener: LocationListener) {
        androidManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    }

    internal fun cancelRequest(listener: LocationListener) {
        androidManager.removeUpdates(listener)
    }

    internal fun dispatchLocation(location: Location) {
        val altitude = if (location.hasAltitude()) location.altitude else Double.NaN
        val accuracy = if (location.hasAccuracy()) location.accuracy else Float.NaN
        onLocation.dispatch(GeoLocation(location.latitude, location.longitude, altitude, accuracy))
    }

    internal fun dispatchError(error: RsError) {
        onError.dispatch(error)
    }

    companion object {
        /**
         * Keeps the monitor's log quiet.
         */
        @JvmField
        var silent = false

        private const val MONITOR_INTERVAL_MS = 60 * 1000L

        private val PROVIDERS = listOf(
            AndroidLocationManager.FUSED_PROVIDER,
            AndroidLocationManager.NETWORK_PROVIDER,
            AndroidLocationManager.GPS_PROVIDER,
        )
    }
}
