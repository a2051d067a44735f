package server

import app.core.LocationIdResolver

/**
 * Where the app's requests go: the server picked for this session under the servers' root domain
 * (LocationIdResolver.serverName), the location server, and the parameters sent with requests.
 */
object RequestUrlConfig {
    @JvmField
    val analyticsParams = LinkedHashMap<String, String?>()

    /** How many servers share the load. */
    @JvmField
    var serverCount = 0

    private var serverName: String? = null
    private var locationServer: String? = null

    /** The client id sent with requests. */
    var cid = ""
        private set

    @JvmStatic
    fun setServerNames(serverName: String, client: String) {
        this.serverName = serverName
        cid = client
    }

    @JvmStatic
    fun setLocationServer(name: String) {
        locationServer = name
    }

    /**
     * The scheme: plain http for a root domain on this machine ("localhost", with or without a
     * port), https for any other.
     */
    val scheme: String
        get() {
            val domain = LocationIdResolver.serverName
            return if (domain == "localhost" || domain.startsWith("localhost:")) "http://" else "https://"
        }

    /** The scheme (sky-mask callers' name). */
    fun getBaseUrl(): String = scheme

    fun getClientId(): String = cid

    /** Tells this run's requests apart in a report: a random tag, made once a process. */
    val sessionTag: String by lazy { java.util.UUID.randomUUID().toString().take(8) }

    /**
     * The location server's API version the app speaks.
     */
    const val apiVersion = 2

    /**
     * A location request's URL up to its first parameter, for example
     * "https://location1.service.example/location?v=2"; the caller appends "&name=value" pairs.
     */
    @JvmStatic
    @JvmOverloads
    fun createUrlBuilder(path: String = "location"): StringBuilder {
        val server = checkNotNull(locationServer) { "configureServer() was not called" }
        return StringBuilder(scheme + server + "." + LocationIdResolver.serverName + "/" + path + "?v=" + apiVersion)
    }

    /**
     * The parameters every request carries: the client id and the analytics parameters (a
     * parameter without a value is sent bare).
     */
    @JvmStatic
    fun getCommonParams(): String {
        val b = StringBuilder("&cid=").append(java.net.URLEncoder.encode(cid, "UTF-8"))
        for ((key, value) in analyticsParams) {
            b.append('&').append(key)
            if (value != null) b.append('=').append(java.net.URLEncoder.encode(value, "UTF-8"))
        }
        return b.toString()
    }

    /**
     * The IP-location service: where the device is, judged from its internet address.
     */
    val ipLocationUrl: String
        get() = scheme + "ip." + LocationIdResolver.serverName + "/ip"

    /**
     * The picked server, for example "https://android2.service.example/".
     */
    val serverUrl: String
        get() = scheme + checkNotNull(serverName) { "configureServer() was not called" } + "." + LocationIdResolver.serverName + "/"

    /** The weather server's API, for example "https://android2.service.example/weather". */
    @get:JvmName("baseUrlValue")
    val baseUrl: String
        get() = serverUrl + "weather"

    /** The analytics parameters sent with requests. */
    val params: Params
        get() = Params(analyticsParams)

    class Params(private val map: Map<String, String?>) {
        fun keys(): Iterator<String> = map.keys.iterator()

        operator fun get(key: String): String? = map[key]
    }
}
