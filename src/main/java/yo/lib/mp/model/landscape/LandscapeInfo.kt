package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import util.Item

/**
 * A landscape known to the app, by its id: native ids start with "com.yowindow.", remote ones are
 * http(s) urls, local ones file:// paths and content ones content:// urls.
 */
class LandscapeInfo(@get:JvmName("idValue") val id: String) : Item {
    @get:JvmName("manifestValue") @set:JvmName("manifestValue")
    var manifest = LandscapeManifest()

    @get:JvmName("customJsonValue")
    var customJson: JsonObject? = null

    /*
     * The getter forms the first callers use.
     */
    fun getId(): String = id

    fun getManifest(): LandscapeManifest = manifest

    fun getCustomJson(): JsonObject? = customJson

    /**
     * Set when the landscape was changed on disk: the next refresh reloads it once.
     */
    var isReloadPending = false

    /** Where the landscape's files are: an asset folder ("landscape/village") or a folder of the device. */
    var localPath: String? = null

    private var serverInfo: ServerLandscapeInfo? = null

    /** The landscape's main view. */
    val defaultView = ViewInfo()

    /**
     * A native or remote landscape's manifest comes with the app; a landscape file's (file:// or
     * content://) is read from the file (setManifest).
     */
    var hasManifest: Boolean = !isLocal(id) && !isContentUrl(id)
        private set

    fun setManifest(value: LandscapeManifest) {
        manifest = value
        hasManifest = true
    }

    private var delta: Delta? = null

    /**
     * What changed since the last apply().
     */
    class Delta {
        var manifest = false
    }

    fun requestDelta(): Delta = delta ?: Delta().also { delta = it }

    /**
     * A view of the landscape with its manifest.
     */
    inner class ViewInfo {
        val manifest: LandscapeViewManifest
            get() = this@LandscapeInfo.manifest.defaultView
    }

    fun getServerInfo(): ServerLandscapeInfo? = serverInfo

    fun setServerInfo(value: ServerLandscapeInfo?) {
        serverInfo = value
    }

    /** The landscape came new with its location's last download. */
    @set:JvmName("setNewValue")
    var isNew = false

    /** The user was told about the new landscape. */
    @set:JvmName("setNotifiedValue")
    var isNotified = true

    fun setNew(value: Boolean) {
        isNew = value
    }

    fun setNotified(value: Boolean) {
        isNotified = value
    }

    fun setRedownloadPending(value: Boolean) {
        isReloadPending = value
    }

    /** Dispatched by apply() with what changed: the landscapes that show this info listen. */
    val onChange = rs.core.event.ObservableValue<LandscapeInfoDelta>()

    /**
     * The info changed: its landscapes hear it now ([onChange]), listeners of the collection on
     * the collection's next apply().
     */
    fun apply() {
        val change = LandscapeInfoDelta(delta?.manifest == true)
        delta = null
        LandscapeInfoCollection.invalidate(id)
        onChange.dispatch(change)
    }

    fun invalidateAll() {
        isReloadPending = true
        apply()
    }

    companion object {
        @JvmStatic
        fun isNative(id: String?): Boolean = NativeLandscapeIds.isNative(id)

        @JvmStatic
        fun isRemote(id: String?): Boolean = id != null && (id.startsWith("http://") || id.startsWith("https://"))

        @JvmStatic
        fun isLocal(id: String?): Boolean = id != null && id.startsWith("file://")

        @JvmStatic
        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content://")

        /**
         * Ids compare without a trailing slash and with legacy native ids mapped to the new ones.
         */
        @JvmStatic
        fun normalizeId(id: String?): String? {
            if (id == null) return null
            return NativeLandscapeIds.oldIdToNewId(id.trimEnd('/'))
        }
    }
}
