package app.location

import app.geo.GeoLocation

/**
 * Finds the location info (the server's place) for a fix of the device's position; the
 * monitor hands it each significant move.
 */
abstract class LocationSync {
    /**
     * Starts the lookup of [location]; forceReload asks the server for a fresh answer.
     */
    abstract fun start(location: GeoLocation, forceReload: Boolean)

    /**
     * A lookup is pending.
     */
    abstract fun isActive(): Boolean

    abstract fun stop()
}
