package app.location

/**
 * The device location services the host can use, by id ("pure_android", "google_fused",
 * "huawei_fused"); the host's factory builds the service for an id.
 */
object GeoLocationServices {
    @JvmField
    var hostConfigured = false

    /**
     * The store's fused service, used while the user has not chosen one.
     */
    @JvmStatic
    fun getDefaultServiceId(): String = GeoLocationMonitor.fusedProviderName()
}
