package app.weather

import app.core.LocationIdResolver

/**
 * What to load: a request type ("current", "forecast" or "nowcasting") for a location, from a
 * provider (null: the server's default). abstractId may be "#home"; locationId is the id it
 * stood for when the request was made.
 */
class WeatherRequest(val abstractId: String, val type: String, val providerId: String?) {
    val locationId: String = checkNotNull(LocationIdResolver.session.resolveId(abstractId))

    /** The request follows the home location. */
    val isCurrentLocation: Boolean
        get() = abstractId == "#home"

    var extras: HashMap<String, String>? = null
    var stationId: String? = null

    /** The app's state when a background work asked for it (ApplicationBackgroundMonitor). */
    var appState: String? = null
    var clientItem: String? = null

    /** How long the download waits before it starts. */
    var delayMs = 0L

    /** Another provider may answer when the chosen one fails. */
    var fallbackEnabled = false

    /** The background job that asked for it, for the log. */
    var jobName: String? = null

    /**
     * The weather may come from the cache's records (the updater's choice).
     */
    var useCache = false

    /**
     * A record downloaded less than this many ms ago counts as fresh (0: its own lifetime decides).
     */
    var downloadDelay = 0L

    /** The time the weather is wanted for (a forecast's moment); -1 for now. */
    var preferredTime = -1L

    /** Downloaded even when the cache's record is fresh. */
    var forced = false

    /** The user asked for it. */
    var manual = false

    /** When the forecast shown was last updated, sent to the server. */
    var updateTime = 0L
    private var downloadPending = false

    /**
     * The cache's record does not answer this request: a download is on its way.
     */
    fun setDownloadPending(value: Boolean) {
        downloadPending = value
    }

    fun isDownloadPending(): Boolean = downloadPending

    override fun toString(): String =
        "WeatherRequest, locationId=$locationId ($abstractId), type=$type, providerId=$providerId, stationId=$stationId"
}
