package app.location

import app.geo.GeoLocation

/**
 * Finds the location info (the server's place) for a fix of the device's position; the
 * monitor hands it each significant move. A subclass implements start or download, isActive or
 * hasPendingLocation, and stop or cancel (each pair names one operation).
 */
abstract class LocationSync {
    /**
     * Starts the lookup of [location]; forceReload asks the server for a fresh answer.
     */
    open fun start(location: GeoLocation, forceReload: Boolean) {
        download(location, forceReload)
    }

    open fun download(location: GeoLocation, forceReload: Boolean) {
        start(location, forceReload)
    }

    /**
     * A lookup is pending.
     */
    open fun isActive(): Boolean = hasPendingLocation()

    open fun hasPendingLocation(): Boolean = isActive()

    open fun stop() {
        cancel()
    }

    open fun cancel() {
        stop()
    }

    fun isRunning(): Boolean = isActive()

    fun request(locationInfo: GeoLocation, start: Boolean) {
        start(locationInfo, start)
    }
}
