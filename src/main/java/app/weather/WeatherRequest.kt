package app.weather

import app.core.LocationIdResolver
import server.RequestUrlConfig
import java.net.URLEncoder

/**
 * What to load: a request type ("current", "forecast" or "nowcasting") for a location, from a
 * provider (null: the server's default). abstractId may be "#home"; locationId is the id it
 * stood for when the request was made.
 */
class WeatherRequest(
    @get:JvmName("abstractIdValue") val abstractId: String,
    val type: String,
    @get:JvmName("providerIdValue") val providerId: String?
) {
    @get:JvmName("locationIdValue")
    val locationId: String = checkNotNull(LocationIdResolver.session.resolveId(abstractId))

    fun getAbstractId(): String = abstractId

    fun getLocationId(): String = locationId

    fun locationId(): String = locationId

    /** The location id the abstract id stood for. */
    val resolvedLocationId: String
        get() = locationId

    fun getProviderId(): String? = providerId

    fun providerId(): String? = providerId

    fun providerKey(): String? = providerId

    /** The provider, which tells tasks of one location and type apart. */
    val key: String?
        get() = providerId

    /** The provider, which tells tasks of one location and type apart. */
    fun getExtrasId(): String? = providerId

    /** The request type: "current", "forecast" or "nowcasting". */
    fun providerName(): String = type

    fun getRequestId(): String = type

    @get:JvmName("requestIdValue")
    val requestId: String
        get() = type

    /** The request follows the home location. */
    val isCurrentLocation: Boolean
        get() = abstractId == "#home"

    var extras: HashMap<String, String>? = null
    @set:JvmName("stationIdValue")
    var stationId: String? = null

    fun stationId(): String? = stationId

    fun setStationId(value: String?) {
        stationId = value
    }

    /** The app's state when a background work asked for it (ApplicationBackgroundMonitor). */
    var appState: String? = null
    var clientItem: String? = null

    /** The client item (the screen or work that asked). */
    var tag: String?
        get() = clientItem
        set(value) {
            clientItem = value
        }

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
    @set:JvmName("preferredTimeValue")
    var preferredTime = -1L

    fun setPreferredTime(value: Long) {
        preferredTime = value
    }

    /** Downloaded even when the cache's record is fresh. */
    @set:JvmName("forcedValue")
    var forced = false

    fun setForced(value: Boolean) {
        forced = value
    }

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

    /** Downloaded even when the cache's record is fresh (forced). */
    var forceReload: Boolean
        get() = forced
        set(value) {
            forced = value
        }

    /** The screen or work that asked (the client item). */
    var source: String?
        get() = clientItem
        set(value) {
            clientItem = value
        }

    /** The weather server's address for this request. */
    val url: String
        get() {
            fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
            var url = RequestUrlConfig.serverUrl + "weather?location=" + encode(locationId) +
                "&request=" + type + "&cid=" + encode(RequestUrlConfig.cid)
            val providerId = providerId
            if (providerId != null) url += "&provider=" + encode(providerId)
            val stationId = stationId
            if (stationId != null) url += "&station=" + encode(stationId)
            return url
        }

    override fun toString(): String =
        "WeatherRequest, locationId=$locationId ($abstractId), type=$type, providerId=$providerId, stationId=$stationId"
}
