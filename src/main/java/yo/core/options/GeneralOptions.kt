/*
 * Keeps app-wide values in the options group "general". doReadJson loads every stored field from a
 * JSON object and uses a default when the object or a key is missing. doWriteJson writes the same
 * keys back. Each setter calls changed() after updating its field, but the read path does not.
 * Launch count and sound state are read live from LaunchStats and SoundOptions rather than stored
 * here.
 */
package yo.core.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * App-wide values kept across launches: the version code of the last launch (0 before the first),
 * the main screen's display settings and when features were last used.
 */
object GeneralOptions : OptionsGroup("general") {
    /**
     * How many times the app has been launched (LaunchStats counts them).
     */
    fun getLaunchCount(): Long = LaunchStats.getLaunchCount()

    /**
     * The scene is animated: no option of this build stills it.
     */
    fun isAnimated(): Boolean = true

    /** The landscape's sound: on while its volume is above 0. */
    val sound = SoundSwitch()

    val soundVolume: yo.lib.mp.model.options.SoundOptions
        get() = yo.lib.mp.model.options.SoundOptions

    /**
     * isEnabled is read from SoundOptions.volume on each access, so it follows volume changes with
     * no call here; a volume of exactly 0 counts as off.
     */
    class SoundSwitch {
        val isEnabled: Boolean
            get() = yo.lib.mp.model.options.SoundOptions.volume > 0f
    }

    /**
     * Stays 0 until a stored versionCode is read or set, so getVersionCode returns 0 until a
     * launch has been recorded.
     */
    private var versionCode = 0
    private var fullScreen = false
    private var exitAdEnabled = true
    private var editionCheckEnabled = true
    private var photoLandscapeMade = false
    private var lastRateTime = 0L
    private var lastRadarOpenTime = 0L
    /**
     * Insertion-ordered, so each name is kept once and usedFeatures is written back in the order
     * the features were first marked.
     */
    private val usedFeatures = LinkedHashSet<String>()
    private val locationPermissionStats = LocationPermissionStats()

    /**
     * When the app last asked for the location permission.
     */
    class LocationPermissionStats {
        var lastRequestTime = 0L
            private set

        // Called by doReadJson; it assigns without calling changed(), unlike setLastRequestTime.
        internal fun readJson(value: Long) {
            lastRequestTime = value
        }

        fun setLastRequestTime(value: Long) {
            lastRequestTime = value
            changed()
        }
    }

    @JvmStatic
    fun isFullScreen(): Boolean = fullScreen

    @JvmStatic
    fun isExitAdEnabled(): Boolean = exitAdEnabled

    @JvmStatic
    fun isEditionCheckEnabled(): Boolean = editionCheckEnabled

    @JvmStatic
    fun setPhotoLandscapeMade(value: Boolean) {
        photoLandscapeMade = value
        changed()
    }

    @JvmStatic
    fun setLastRateTime(value: Long) {
        lastRateTime = value
        changed()
    }

    @JvmStatic
    fun setLastRadarOpenTime(value: Long) {
        lastRadarOpenTime = value
        changed()
    }

    @JvmStatic
    fun markFeatureUsed(name: String) {
        // add returns false for a name already present, so marking a feature a second time does
        // not call changed().
        if (usedFeatures.add(name)) changed()
    }

    @JvmStatic
    fun locationPermissionStats(): LocationPermissionStats = locationPermissionStats

    @JvmStatic
    fun getVersionCode(): Int = versionCode

    @JvmStatic
    fun setVersionCode(value: Int) {
        // Setting the same code again returns before changed(). The other setters call changed()
        // on every call, even when the value is unchanged.
        if (versionCode == value) return
        versionCode = value
        changed()
    }

    /**
     * json may be null, and then every safe call falls through to its default. For example,
     * versionCode becomes 0, exitAdEnabled and editionCheckEnabled become true, and usedFeatures
     * is left empty.
     */
    override fun doReadJson(json: JsonObject?) {
        versionCode = json?.get("versionCode")?.jsonPrimitive?.intOrNull ?: 0
        fullScreen = json?.get("fullScreen")?.jsonPrimitive?.booleanOrNull ?: false
        exitAdEnabled = json?.get("exitAdEnabled")?.jsonPrimitive?.booleanOrNull ?: true
        editionCheckEnabled = json?.get("editionCheckEnabled")?.jsonPrimitive?.booleanOrNull ?: true
        photoLandscapeMade = json?.get("photoLandscapeMade")?.jsonPrimitive?.booleanOrNull ?: false
        lastRateTime = json?.get("lastRateTime")?.jsonPrimitive?.longOrNull ?: 0L
        lastRadarOpenTime = json?.get("lastRadarOpenTime")?.jsonPrimitive?.longOrNull ?: 0L
        // The set is cleared before it is refilled, so a second read replaces the features from an
        // earlier load instead of merging with them.
        usedFeatures.clear()
        json?.get("usedFeatures")?.jsonArray?.forEach { usedFeatures.add(it.jsonPrimitive.content) }
        // The stats object is refilled in place, so a reference obtained from
        // locationPermissionStats() stays current across reads.
        locationPermissionStats.readJson(json?.get("locationPermissionLastRequestTime")?.jsonPrimitive?.longOrNull ?: 0L)
    }

    /**
     * Writes each field that doReadJson reads, under the same key. The permission time is stored
     * flat under locationPermissionLastRequestTime, not as a nested object.
     */
    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["versionCode"] = JsonPrimitive(versionCode)
        map["fullScreen"] = JsonPrimitive(fullScreen)
        map["exitAdEnabled"] = JsonPrimitive(exitAdEnabled)
        map["editionCheckEnabled"] = JsonPrimitive(editionCheckEnabled)
        map["photoLandscapeMade"] = JsonPrimitive(photoLandscapeMade)
        map["lastRateTime"] = JsonPrimitive(lastRateTime)
        map["lastRadarOpenTime"] = JsonPrimitive(lastRadarOpenTime)
        map["usedFeatures"] = JsonArray(usedFeatures.map { JsonPrimitive(it) })
        map["locationPermissionLastRequestTime"] = JsonPrimitive(locationPermissionStats.lastRequestTime)
    }
}
