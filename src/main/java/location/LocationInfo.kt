/*
 * Keeps one device location (coordinates, altitude, accuracy, place ID with its timestamps,
 * landscape, season and two provider IDs) and reports edits to it in batches. Most accessors first
 * call ensureInitialized, which asks the app context to be ready unless a JSON read is under way.
 * A setter that sees a new value opens or reuses a pending LocationChanges. dispatchChanges later
 * sends that batch as one DataEvent through events and clears it. writeTo saves the state into a
 * JSON map and updateFrom reads it back, after which onRestored sends whatever the read changed.
 */
package location

import app.core.AppContext
import app.json.JsonHelper
import app.location.CoordinateFormatter
import app.logging.AppLogger
import app.time.Settings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue

class LocationInfo {
    val events = ObservableValue()
    /**
     * Batch of edits made since the last dispatchChanges; null means nothing is waiting to be
     * sent.
     */
    private var pendingChanges: LocationChanges? = null
    /**
     * True only while updateFrom runs, so the readiness check is skipped while fields are filled
     * from JSON.
     */
    private var loading = false

    /**
     * The JVM getter is renamed so it does not clash with the explicit getLatitude() below. The
     * setter is private, so only setCoordinates changes the value, and NaN means no coordinate is
     * known.
     */
    @get:JvmName("latitudeValue")
    var latitude: Double = Double.NaN
        get() {
            ensureInitialized()
            return field
        }
        private set

    /**
     * Returns the batch being collected and creates it on first use. The altitude, accuracy and
     * coordinate setters only create the batch and leave its changed flag untouched, while the
     * other setters also set changed to true.
     */
    fun getOrCreatePendingChanges(): LocationChanges {
        ensureInitialized()
        var ret:LocationChanges? = pendingChanges
        if (ret == null) {
            ret = LocationChanges()
            pendingChanges = ret
        }
        return ret
    }

    @get:JvmName("longitudeValue")
    var longitude: Double = Double.NaN
        get() {
            ensureInitialized()
            return field
        }
        private set



    /**
     * Only the setter is renamed, to keep clear of setAltitude. The comparison is on primitive
     * doubles, so NaN never equals NaN, and assigning NaN over NaN still opens a pending batch.
     */
    @set:JvmName("altitudeValue")
    var altitude = Double.NaN
        get() {
            ensureInitialized()
            return field
        }
        set(value) {
            ensureInitialized()
            if (field == value) return
            field = value
            getOrCreatePendingChanges()
        }

    @set:JvmName("accuracyValue")
    var accuracy: Float = Float.NaN
        get() {
            ensureInitialized()
            return field
        }
        set(value) {
            ensureInitialized()
            if (field == value) return
            field = value
            getOrCreatePendingChanges()
        }

    @get:JvmName("locationIdValue")
    @set:JvmName("locationIdValue")
    var locationId: String? = null
        get() {
            ensureInitialized()
            return field
        }
        set(value) {
            ensureInitialized()
            if (field == value) return
            field = value
            // A change of place ID marks the batch as changed, unlike the altitude and accuracy
            // setters.
            getOrCreatePendingChanges().changed = true
        }

    @get:JvmName("firstCityIdTimestampValue")
    @set:JvmName("firstCityIdTimestampValue")
    var firstCityIdTimestamp: Long = 0
        get() {
            ensureInitialized()
            return field
        }
        set(value) {
            ensureInitialized()
            if (field == value) return
            field = value
            getOrCreatePendingChanges().changed = true
        }

    @get:JvmName("lastCityIdTimestampValue")
    @set:JvmName("lastCityIdTimestampValue")
    var lastCityIdTimestamp: Long = 0
        get() {
            ensureInitialized()
            return field
        }
        set(value) {
            ensureInitialized()
            if (field == value) return
            field = value
            getOrCreatePendingChanges().changed = true
        }

    @get:JvmName("landscapeValue")
    @set:JvmName("landscapeValue")
    var landscape: String? = null
        get() {
            ensureInitialized()
            return field
        }
        set(value) {
            ensureInitialized()
            if (field == value) return
            // Here the batch is flagged before the field is written; once the setter returns, the
            // state is the same as in the other setters.
            this.getOrCreatePendingChanges().changed = true
            field = value
        }

    /**
     * Unlike the other properties, its getter has no readiness check.
     */
    var landscapeOverridesLocation = false
        set(value) {
            ensureInitialized()
            if (field == value) return
            this.getOrCreatePendingChanges().changed = true
            field = value
        }

    /**
     * provider ID of an object or null
     */
    private var currentProviderId: String? = null

    /**
     * provider ID of an object or null
     */
    private var forecastProviderId: String? = null

    var seasonId: String? = null
        get() {
            ensureInitialized()
            return field
        }
        set(value) {
            ensureInitialized()
            if (field == value) return
            field = value
            getOrCreatePendingChanges().changed = true
        }

    /**
     * getLatitude and latitude() both read the same property through its renamed getter.
     */
    fun getLatitude(): Double = latitude

    fun latitude(): Double = latitude

    fun longitude(): Double = longitude

    fun getLongitude(): Double = longitude

    fun setAltitude(value: Double) {
        altitude = value
    }

    fun setAccuracy(value: Float) {
        accuracy = value
    }

    fun getLocationId(): String? = locationId

    fun getLandscape(): String? = landscape

    fun setLandscape(value: String?) {
        landscape = value
    }

    /** The name the geo location goes by in reports: its location id. */
    fun getDisplayName(): String? = locationId

    fun setLocationId(value: String?) {
        locationId = value
    }

    /** The season set for the place (the landscape shows it over the season map), or null. */
    fun currentId(): String? = seasonId

    fun getId(): String? = locationId

    fun getFirstCityIdTimestamp(): Long = firstCityIdTimestamp

    fun setFirstCityIdTimestamp(value: Long) {
        firstCityIdTimestamp = value
    }

    fun getLastCityIdTimestamp(): Long = lastCityIdTimestamp

    fun setLastCityIdTimestamp(value: Long) {
        lastCityIdTimestamp = value
    }

    /**
     * writeJson and readJson only forward to writeTo and updateFrom.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) = writeTo(parent)

    fun readJson(fromDisk: JsonObject?, override: JsonObject?): Boolean = updateFrom(fromDisk, override)

    /** The state was read back: its changes are dispatched. */
    fun onRestored() = dispatchChanges()

    /**
     * Only the keys "current" and "forecast" are known; any other key yields null rather than an
     * error.
     */
    fun getProviderId(requestId: String): String? {
        ensureInitialized()

        if (requestId == "current") {
            return currentProviderId
        } else if (requestId == "forecast") {
            return forecastProviderId
        }
        return null
    }

    fun setProviderId(requestId: String, providerId: String?) {
        ensureInitialized()
        var providerId = providerId
        // An empty string is logged as an error and then treated as null, so this path never
        // stores an empty provider ID.
        if ("" == providerId) {
            AppLogger.addParam("requestId", requestId)
            AppLogger.logException(IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"))
            providerId = null
        }
        // getProviderId returns null for unknown keys. So setProviderId("other", null) returns
        // here quietly, while setProviderId("other", "x") goes on to the throw below.
        if (getProviderId(requestId) == providerId) return
        if (requestId == "current") {
            currentProviderId = providerId
        } else if (requestId == "forecast") {
            forecastProviderId = providerId
        } else throw IllegalStateException("Unexpected providerId=" + providerId)
        getOrCreatePendingChanges().changed = true
    }

    // The check is skipped while values are being read from JSON
    private fun ensureInitialized() {
        // During a JSON read the app context is not consulted, so restoring state does not depend
        // on it being ready.
        if (loading) return
        AppContext.instance().ensureReady()
    }

    fun writeTo(parent: MutableMap<String, JsonElement>) {
        ensureInitialized()
        // Latitude and longitude are written as a pair, and only when both are known; a half-known
        // position leaves both keys out.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            JsonHelper.put(parent, "latitude", CoordinateFormatter.formatLatitude(latitude))
            JsonHelper.put(parent, "longitude", CoordinateFormatter.formatLongitude(longitude))
        }
        if (!altitude.isNaN()) {
            JsonHelper.put(parent, "altitude", CoordinateFormatter.formatCoordinate(altitude))
        }
        if (!accuracy.isNaN()) {
            JsonHelper.put(parent, "accuracy", CoordinateFormatter.formatCoordinate(accuracy))
        }
        JsonHelper.put(parent, "locationId", locationId)
        // Timestamps are stored as text through Settings and parsed back by updateFrom with
        // Settings.parseTimestamp.
        JsonHelper.put(parent, "firstCityIdTimestamp", Settings.formatTimestamp(firstCityIdTimestamp))
        JsonHelper.put(parent, "lastCityIdTimestamp", Settings.formatTimestamp(lastCityIdTimestamp))
        JsonHelper.put(parent, "landscape", landscape)
        JsonHelper.putBoolean(parent, "landscapeOverridesLocation", landscapeOverridesLocation, false)
        JsonHelper.put(parent, "currentProviderId", currentProviderId)
        JsonHelper.put(parent, "forecastProviderId", forecastProviderId)
        JsonHelper.put(parent, "seasonId", seasonId)
    }

    fun dispatchChanges() {
        ensureInitialized()
        val pending: LocationChanges = pendingChanges ?: return
        val ev = DataEvent(Event.defaultType(), pending)
        // The batch is cleared before dispatch, so a setter that a listener calls during dispatch
        // starts a fresh batch instead of adding to the one being delivered.
        pendingChanges = null
        events.dispatch(ev)
    }

    fun updateFrom(fromDisk: JsonObject?, override: JsonObject?): Boolean {
        // A null fromDisk returns false before loading is set, so the readiness check stays
        // active.
        if (fromDisk == null) return false
        // Setters still run while loading, so every value the read changes lands in a pending
        // batch for onRestored to send.
        loading = true
        landscape = JsonHelper.getString(fromDisk, "landscape")
        landscapeOverridesLocation = JsonHelper.getBoolean(fromDisk, "landscapeOverridesLocation", false)
        // The provider IDs are written straight to the fields, bypassing setProviderId, so empty
        // strings are turned into null just below without being logged.
        currentProviderId = JsonHelper.getString(fromDisk, "currentProviderId")
        forecastProviderId = JsonHelper.getString(fromDisk, "forecastProviderId")
        if (currentProviderId == "") currentProviderId = null
        if (forecastProviderId == "") forecastProviderId = null
        // Location keys come from override when it is given, else from fromDisk, while landscape
        // and the provider IDs above always come from fromDisk. For example, with an override of
        // latitude 10 and longitude 20, the latitude in fromDisk is never read.
        val forCoordinates: JsonObject = override ?: fromDisk
        val lat: Double = JsonHelper.getDouble(forCoordinates, "latitude")
        val lon: Double = JsonHelper.getDouble(forCoordinates, "longitude")
        // The place ID and its two timestamps are replaced only together with a full coordinate
        // pair; otherwise their earlier values stay.
        if (lat.isNaN().not() && lon.isNaN().not()) {
            setCoordinates(lat, lon)
            locationId = JsonHelper.getString(forCoordinates, "locationId")
            firstCityIdTimestamp =
                Settings.parseTimestamp(JsonHelper.getString(forCoordinates, "firstCityIdTimestamp"))
            lastCityIdTimestamp =
                Settings.parseTimestamp(JsonHelper.getString(forCoordinates, "lastCityIdTimestamp"))
        }
        // Altitude, accuracy and season are assigned every time from the same source, taking
        // whatever JsonHelper yields for an absent key.
        altitude = JsonHelper.getDouble(forCoordinates, "altitude")
        accuracy = JsonHelper.getFloat(forCoordinates, "accuracy")
        seasonId = JsonHelper.getString(forCoordinates, "seasonId")
        // The flag is cleared only here, so the readiness check comes back into force once all
        // fields are read.
        loading = false
        return true
    }

    /**
     * Builds a multi-line dump of the fields; the timestamps and landscapeOverridesLocation are
     * left out.
     */
    override fun toString(): String {
        ensureInitialized()
        return StringBuilder()
            .append("locatoinId=")
            .append(locationId)
            .append(" latitude=")
            .append(latitude)
            .append("\nlongitude=")
            .append(longitude)
            .append("\naltitude=")
            .append(altitude)
            .append("\naccuracy=")
            .append(accuracy)
            .append("\nlandscape=")
            .append(landscape)
            .append("\ncurrentProviderId=")
            .append(currentProviderId)
            .append("\nforecastProviderId=")
            .append(forecastProviderId)
            .append("\nseasonId=")
            .append(seasonId)
            .toString()
    }

    /**
     * The two values are compared and set as a pair, and a call with the same known pair does
     * nothing. Since NaN never equals NaN, repeating an unknown position still opens a batch; the
     * batch's changed flag is not set here.
     */
    fun setCoordinates(new_latitude: Double, new_longitude: Double) {
        ensureInitialized()
        if (this.latitude == new_latitude && this.longitude == new_longitude) return
        latitude = new_latitude
        longitude = new_longitude
        getOrCreatePendingChanges()
    }
}
