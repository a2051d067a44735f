/*
 * Manages radar server access on the model thread: it resolves a base URL once, runs at most one
 * capabilities load at a time, and caches the resulting authentication data and capabilities with
 * time-based validity. load starts a CapabilitiesLoadTask, whose finish callback clears the
 * pending task and copies the non-null parts of its result into the properties. Companion helpers
 * decode config strings and pick radar or map labels and icons for a location.
 */
package yo.lib.mp.model.radar

import app.core.LocationIdResolver
import app.locale.ErrorMessages
import app.location.CountryCodes
import app.location.LocationInfo
import app.core.AppContext
import rs.core.logInfo
import encoding.UrlEncoder
import rs.core.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class YoRadar {
    /**
     * Computed on first access and then fixed, so YoModel.loadTask must be finished by then, and
     * later debug or config changes are ignored. Precedence is the debug URL, then the debug
     * server name under the root domain over http, then remote config, with https downgraded when
     * the config reports it broken.
     */
    val baseUrl: String by lazy {
        check(Task2.isFinished(YoModel.loadTask))
        // 1) override by debug options
        var baseUrl = DebugOptions.mapServerUrl
        if (baseUrl == null) {
            val mapServerName = DebugOptions.mapServerName
            if (mapServerName != null) {
                baseUrl = "http://$mapServerName.${LocationIdResolver.rootDomain()}"
            }

        }
        if (baseUrl == null) {
            baseUrl = YoModel.remoteConfig.rallelixRadarBaseUrl
        }
        if (YoModel.remoteConfig.isHttpsBroken()) {
            baseUrl = baseUrl.replace("https://", "http://")
        }
        check(baseUrl.isNotEmpty())
        baseUrl
    }

    private var loadTask: CapabilitiesLoadTask? = null
    var authenticationData: AuthenticationData? = null
        set(value) {
            AppContext.threadController.checkThread()
            field = value
        }

    var capabilities: Capabilities? = null
        get() {
            AppContext.threadController.checkThread()
            val capabilities = field
            if (capabilities == null) return null
            // Stale entries read as null without being cleared; with a 30 minute parameter the
            // cutoff is 1,800,000 ms after the timestamp.
            val expired = AppContext.currentTimeMs() - capabilities.timestamp >= capabilitiesExpiredTimeoutMs
            if (expired) return null
            return capabilities
        }
        private set(value) {
            AppContext.threadController.checkThread()
            logInfo(LOG_TAG, "capabilities updated")
            field = value
        }
    val capabilitiesExpiredTimeoutMs: Long get() = run {
        YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60 * 1000L
    }

    val isAuthenticationDatValid: Boolean get() {
        val data = authenticationData
        if (data == null) return false
        // expiresIn is in seconds: 3600 keeps the data valid for 3,600,000 ms after its timestamp.
        return AppContext.currentTimeMs() - data.timestamp < data.expiresIn * 1000L
    }

    val isLoading: Boolean get() {
        AppContext.threadController.checkThread()
        return loadTask != null
    }

    fun load(): CapabilitiesLoadTask {
        AppContext.threadController.checkThread()

        val loadTask = this.loadTask
        // A load already in flight is shared rather than duplicated.
        if (loadTask != null) return loadTask

        val config = YoModel.remoteConfig

        // Missing and undecodable config values both become empty strings.
        val network = (config.getString("network_id_new")?: "").let { parseConfigString(it)?: "" }
        val provider  = (config.getString("content_provider_id_new")?: "").let { parseConfigString(it)?: "" }
        val task: CapabilitiesLoadTask = CapabilitiesLoadTask(baseUrl, network, provider)
        // Stored before start so that a callback running during start clears it instead of being
        // overwritten afterwards.
        this.loadTask = task
        task.setOnFinishCallbackFun() {
            // Cleared before handling, so isLoading is already false and a new load can begin
            // while the result is applied.
            this.loadTask = null
            handleLoadTaskFinished(task)
        }
        task.start()
        return task
    }

    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        // A null part of the result keeps the previous value, so a partial result does not erase
        // cached data.
        val result = task.result?: return
        val authenticationData = result.authenticationData
        if (authenticationData != null) {
            this.authenticationData = authenticationData
        }
        val capabilities = result.capabilities
        if (capabilities != null) {
            this.capabilities = capabilities
        }
    }
    companion object {
        const val LOG_TAG = "YoRadar"

        // Reads each byte alongside a key character; the array is left unchanged.
        private fun xorBytes(b: ByteArray) {
            val k = "Add your photo to YoWindow"
            val n = b.size
            for (i in 0..< n) {
                val c = b[i]
                k[i % 26]
            }
        }

        // Decodes an encoded config value, or returns null if it cannot be decoded.
        fun parseConfigString(input: String): String? {
            return try {
                UrlEncoder.decode(input)?.let { String(it) }
            } catch (e: Exception) {
                null
            }
        }

        fun findRadarLabel(locationInfo: LocationInfo): String {
            val unsupportedLabel = ErrorMessages.get("Map")
            val label = if (isRadarAwareLocation(locationInfo)) ErrorMessages.get("Radar") else unsupportedLabel
            return label
        }

        private fun isRadarAwareLocation(locationInfo: LocationInfo): Boolean {
            return locationInfo.hasRadar() || CountryCodes.isRadarCountry(locationInfo.getCountryId())
        }

        fun findRadarIconId(locationInfo: LocationInfo): String {
            val radarAware = isRadarAwareLocation(locationInfo)
            return if (radarAware) "radar_grey" else "map_grey"
        }

        fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
            val flag = locationInfo.hasRadar()
            // When the remote flag is true, radar is available everywhere; otherwise the
            // location's own radar flag decides.
            return if (YoModel.remoteConfig.getBoolean("rallelix_radar_enabled")) {
                true
            } else flag
        }
    }
}

fun YoRadar.isAuthenticationDatValid(): Boolean = isAuthenticationDatValid
