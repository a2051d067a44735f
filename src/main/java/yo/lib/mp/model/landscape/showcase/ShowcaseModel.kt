package yo.lib.mp.model.landscape.showcase

import app.json.JsonHelper
import t5.Clock

/**
 * The showcase the app keeps: the server's last showcase (its JSON and model) and when its version
 * was last checked; the version is checked again a day after.
 */
class ShowcaseModel {
    var serverJson: String? = null
        private set
    var serverModel = ServerShowcaseModel(null, emptyList())
        private set
    var versionCheckTimestamp = 0L

    val isLoaded: Boolean
        get() = serverJson != null

    val isVersionCheckTimedOut: Boolean
        get() = Clock.now() - versionCheckTimestamp > VERSION_CHECK_INTERVAL_MS

    fun updateWithServerJson(json: String, model: ServerShowcaseModel) {
        serverJson = json
        serverModel = model
    }

    /**
     * Restores the cached showcase text; a text that does not parse leaves it not loaded.
     */
    fun readCache(json: String, checkTimestamp: Long) {
        val model = try {
            ServerShowcaseModel.fromJson(JsonHelper.parse(json))
        } catch (e: Exception) {
            return
        }
        updateWithServerJson(json, model)
        versionCheckTimestamp = checkTimestamp
    }

    companion object {
        const val VERSION_CHECK_INTERVAL_MS = 24 * 3600 * 1000L
    }
}
