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
    val baseUrl: String
        get() {
            val domain = LocationIdResolver.serverName
            return if (domain == "localhost" || domain.startsWith("localhost:")) "http://" else "https://"
        }

    /**
     * The picked server, for example "https://android2.service.example/".
     */
    val serverUrl: String
        get() = baseUrl + checkNotNull(serverName) { "configureServer() was not called" } + "." + LocationIdResolver.serverName + "/"
}
