/*
 * Holds one request for location details, identified either by a resolved location id or by
 * latitude and longitude, together with flags that LocationInfoLoadTask copies into the query URL.
 */
package app.location

import app.core.LocationIdResolver

internal class ServerLocationInfoRequest {

    /**
     * Set only by the id constructor, after resolving the id and stripping any leading "gn ".
     */
    var locationId: String? = null
        private set
    /**
     * NaN means unset; hasCoordinates needs both lat and lon to be set.
     */
    var lat: Float = Float.NaN
        private set
    var lon: Float = Float.NaN
        private set
    /**
     * Set by both constructors and read only by toString.
     */
    private var valid = false
    /**
     * When true, the query URL gains a fresh cache-busting token.
     */
    var noCache = false
    @JvmField
    var clientItem: String? = null

    @JvmField
    var background: Boolean = false

    /**
     * The part of the app that asks, for example "app".
     */
    @JvmField
    var source: String? = null

    constructor(abstractId: String) {
        // The id that LocationIdResolver returns for the given id is stored first, so the checks
        // below read it.
        this.locationId = LocationIdResolver.get().resolveId(abstractId)
        val id = locationId
        if (id != null && id.indexOf("gn ") == 0) {
            // Example: "gn 123" becomes "123".
            locationId = id.substring(3)
        }
        // "#home" is rejected with a RuntimeException.
        if (this.locationId == "#home") {
            throw RuntimeException("Unexpected locationId: " + this.locationId)
        }
        this.valid = true
    }

    constructor(lat: Float, lon: Float) {
        val id = locationId
        if (id != null && id.indexOf("gn ") == 0) {
            locationId = id.substring(3)
        }
        if (this.locationId == "#home") {
            throw RuntimeException("Unexpected locationId: " + this.locationId)
        }
        this.valid = true
        // The coordinates are stored as given, with no range check.
        this.lat = lat
        this.lon = lon
    }

    /**
     * Example: lat 1.0 with lon NaN gives false, so such a request is handled as an id request.
     */
    fun hasCoordinates(): Boolean {
        return !lat.isNaN() && !lon.isNaN()
    }

    /**
     * Throws for a request created from coordinates, because only the id constructor sets
     * locationId.
     */
    fun requireLocationId(): String {
        val result = locationId
        if (result == null) throw IllegalStateException("Required value was null.")
        return result
    }

    /**
     * An id is shown in preference to coordinates. If both coordinates are NaN, only the valid
     * flag is shown.
     */
    override fun toString(): String {
        val b = StringBuilder()
        if (locationId != null) {
            b.append("id=\"").append(locationId).append("\"")
        }
        else {
            if (lat.isNaN() && lon.isNaN()) {
                b.append("valid=").append(valid)
            } else {
                b.append("lat=").append(lat).append(", lon=").append(lon)
            }
        }
        return b.toString()
    }

    companion object
}
