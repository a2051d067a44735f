package yo.lib.mp.model

import rs.core.event.Signal
import rs.core.task.Task2

/**
 * The app's remote config: typed getters over the service, and the rule for when to download.
 */
class YoRemoteConfig(val service: RemoteConfigService) {
    var loaded = false

    val onChange = Signal()

    val wasDownloaded: Boolean
        get() = service.lastDownloadTimeMs != 0L

    val isDownloadRequired: Boolean
        get() = DEBUG_NO_CACHE || System.currentTimeMillis() - lastDownloadAttemptMs >= DOWNLOAD_INTERVAL_MS

    val canUnlockForRu: Boolean
        get() = getBoolean("can_unlock_for_ru")

    /**
     * Applies new values as the service reports them.
     */
    fun start() {
        service.onUpdate.add { forceUpdate() }
    }

    fun createDownloadTask(): Task2 {
        lastDownloadAttemptMs = System.currentTimeMillis()
        return service.createDownloadTask()
    }

    /**
     * Activates the downloaded values now rather than on the next launch.
     */
    fun forceUpdate() {
        service.activate()
        onChange.dispatch()
    }

    fun getString(key: String): String? = service.getString(key)

    fun requireString(key: String): String = checkNotNull(getString(key)) { "No remote config value, key=$key" }

    /**
     * The radar map server.
     */
    val rallelixRadarBaseUrl: String
        get() = getString("rallelix_radar_base_url").orEmpty()

    /**
     * Set where HTTPS to the app's servers fails, so plain HTTP is used.
     */
    fun isHttpsBroken(): Boolean = getBoolean("https_broken")

    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    /**
     * This version must be updated before the app may be used.
     */
    val isMandatoryUpdateRequired: Boolean
        get() = getBoolean("mandatory_update_required")

    /** Whether a native ad may show right after the splash ("post_splash_interstitial"). */
    fun toShowPostSplashInterstitial(): Boolean = getBoolean("post_splash_interstitial")

    fun getLongParameter(key: String): Long = getString(key)?.toLongOrNull() ?: 0L

    fun isAggressiveBackgroundDownloadAllowed(): Boolean = getBoolean("aggressive_background_download_allowed")

    /**
     * Weather providers whose background downloads are delayed: a comma-separated list under
     * "background_limited_providers".
     */
    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        if (providerId == null) return false
        return getString("background_limited_providers")?.split(",")?.map { it.trim() }?.contains(providerId) == true
    }

    fun getDiscountPercent(): Int = getLongParameter("discount_percent").toInt()

    companion object {
        const val DOWNLOAD_INTERVAL_MS = 12 * 60 * 60 * 1000L

        /**
         * Downloads on every load, whatever the time of the last attempt.
         */
        @JvmField
        var DEBUG_NO_CACHE = false

        private var lastDownloadAttemptMs = 0L

        /**
         * Lets the next load download at once (after an app update).
         */
        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            lastDownloadAttemptMs = 0L
        }
    }
}
