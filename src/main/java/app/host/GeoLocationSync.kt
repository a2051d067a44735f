/*
 * Hands geolocation lookups to a background worker. start records the location and launches
 * DownloadGeoLocationInfoWorker with its coordinates, and stop cancels that worker.
 */
package app.host

import app.geo.GeoLocation
import app.location.LocationSync
import yo.host.worker.DownloadGeoLocationInfoWorker

class GeoLocationSync: LocationSync() {
    private var location: GeoLocation? = null

    override fun start(location: GeoLocation, pushPolicy: Boolean) {
        this.location = location
        DownloadGeoLocationInfoWorker.start(
            location.getLatitude(),
            location.getLongitude(),
            location.getAltitude(),
            location.getAccuracy(),
            "wlid"
        )
    }

    override fun isActive(): Boolean {
        // Reports active only while the worker runs and a location has been given; stop does not
        // clear the stored location.
        return DownloadGeoLocationInfoWorker.isRunning() && location != null
    }

    override fun stop() {
        DownloadGeoLocationInfoWorker.cancel()
    }

}
