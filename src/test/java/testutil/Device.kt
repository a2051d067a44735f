package testutil

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The device under the start command and the app's tests: online, with location (GPS at
 * [latitude], [longitude], a fix every second) and its permission granted unless [permitted] is
 * false. [runUntil] runs the main looper with its clock going as the real one, so the app's
 * delayed messages run.
 */
class Device(app: Application, latitude: Double, longitude: Double, permitted: Boolean = true) {
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val position = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
    }
    private var nextFix = 0L

    init {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        if (permitted) grantPermissions(app)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The user allows the app the device's location. */
    fun grantPermissions(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** The device is carried to [latitude], [longitude]: the next fixes are there. */
    fun moveTo(latitude: Double, longitude: Double) {
        position.latitude = latitude
        position.longitude = longitude
    }

    /** Runs until [condition] holds; fails after [seconds]. */
    fun runUntil(seconds: Double = 20.0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            runFor(0.01)
        }
    }

    fun runFor(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            if (System.currentTimeMillis() >= nextFix) {
                position.time = System.currentTimeMillis()
                position.elapsedRealtimeNanos = position.time * 1000000
                shadowOf(locationManager).simulateLocation(position)
                nextFix = position.time + 1000
            }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        } while (System.currentTimeMillis() < end)
    }
}
