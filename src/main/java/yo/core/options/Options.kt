package yo.core.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The app's options. The default host is stored on the first launch, so it marks every later one.
 */
object Options : OptionsGroup("app") {
    /**
     * The object itself, for the callers that ask for the instance.
     */
    @JvmField
    val instance = this

    /**
     * Whether the home location is detected automatically.
     */
    fun getAutoLocation(): Boolean? = GeoLocationOptions.isAutoDetect()

    private var defaultHost: String? = null
    private var landscapeSelected = false

    /** When the rain warning last checked the forecast (ms); 0 before the first check. */
    var lastRainCheck = 0L
        private set

    fun setLastRainCheck(value: Long) {
        lastRainCheck = value
        changed()
    }

    /** The app's version code when it was installed; 0 when not known. */
    var installVersionCode = 0
        private set
    private var hudRevealed = false
    private var hudHidden = false
    private var hudHintShown = false
    private val usedButtons = LinkedHashSet<String>()

    /**
     * The native landscapes the user has chosen, oldest first.
     */
    @JvmField
    val nativeLandscapeHistory = LandscapeHistory()

    val eggHuntOptions: yo.lib.mp.model.options.EggHuntOptions
        get() = yo.lib.mp.model.options.EggHuntOptions

    /**
     * Whether shaking the device is listened to (on unless the user turned it off).
     */
    @JvmField
    val accelerometer = Accelerometer()

    @JvmStatic
    fun getDefaultHost(): String? = defaultHost

    /** The app's version code, as Host last stored it (-1 before). */
    fun getVersionCode(): Int = GeneralOptions.getVersionCode()

    private var postSplashAdDisabled = false

    /** The user's choice: no ad right after the splash. */
    @JvmStatic
    fun isPostSplashAdDisabled(): Boolean = postSplashAdDisabled

    @JvmStatic
    fun setDefaultHost(value: String) {
        defaultHost = value
        changed()
    }

    /**
     * Set once the user has chosen a landscape in the organizer.
     */
    fun isLandscapeSelected(): Boolean = landscapeSelected

    @JvmStatic
    fun setLandscapeSelected(value: Boolean) {
        landscapeSelected = value
        changed()
    }

    /** Set once the user has brought the swiped-away HUD back. */
    fun setHudRevealed(value: Boolean) {
        hudRevealed = value
        changed()
    }

    /** Set once the user has swiped the HUD away. */
    fun setHudHidden(value: Boolean) {
        hudHidden = value
        changed()
    }

    /** Whether the hint on bringing the HUD back has been shown. */
    fun isHudHintShown(): Boolean = hudHintShown

    fun setHudHintShown(value: Boolean) {
        hudHintShown = value
        changed()
    }

    /** Notes that the user has used the HUD button [id]. */
    fun recordButtonUse(id: String) {
        if (usedButtons.add(id)) changed()
    }

    override fun doReadJson(json: JsonObject?) {
        defaultHost = json?.get("defaultHost")?.jsonPrimitive?.contentOrNull
        landscapeSelected = json?.get("landscapeSelected")?.jsonPrimitive?.booleanOrNull ?: false
        postSplashAdDisabled = json?.get("postSplashAdDisabled")?.jsonPrimitive?.booleanOrNull ?: false
        installVersionCode = json?.get("installVersionCode")?.jsonPrimitive?.intOrNull ?: 0
        lastRainCheck = json?.get("lastRainCheck")?.jsonPrimitive?.longOrNull ?: 0L
        accelerometer.isEnabled = json?.get("accelerometer")?.jsonPrimitive?.booleanOrNull ?: true
        hudRevealed = json?.get("hudRevealed")?.jsonPrimitive?.booleanOrNull ?: false
        hudHidden = json?.get("hudHidden")?.jsonPrimitive?.booleanOrNull ?: false
        hudHintShown = json?.get("hudHintShown")?.jsonPrimitive?.booleanOrNull ?: false
        usedButtons.clear()
        (json?.get("usedButtons") as? JsonArray)?.forEach { e -> e.jsonPrimitive.contentOrNull?.let { usedButtons.add(it) } }
        nativeLandscapeHistory.ids.clear()
        (json?.get("nativeLandscapeHistory") as? JsonArray)?.forEach { e ->
            e.jsonPrimitive.contentOrNull?.let { nativeLandscapeHistory.ids.add(it) }
        }
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        defaultHost?.let { map["defaultHost"] = JsonPrimitive(it) }
        map["landscapeSelected"] = JsonPrimitive(landscapeSelected)
        if (installVersionCode != 0) map["installVersionCode"] = JsonPrimitive(installVersionCode)
        map["lastRainCheck"] = JsonPrimitive(lastRainCheck)
        map["accelerometer"] = JsonPrimitive(accelerometer.isEnabled)
        map["postSplashAdDisabled"] = JsonPrimitive(postSplashAdDisabled)
        map["hudRevealed"] = JsonPrimitive(hudRevealed)
        map["hudHidden"] = JsonPrimitive(hudHidden)
        map["hudHintShown"] = JsonPrimitive(hudHintShown)
        map["usedButtons"] = JsonArray(usedButtons.map { JsonPrimitive(it) })
        map["nativeLandscapeHistory"] = JsonArray(nativeLandscapeHistory.ids.map { JsonPrimitive(it) })
    }

    class Accelerometer {
        var isEnabled = true
            set(value) {
                if (field == value) return
                field = value
                changed()
            }
    }

    class LandscapeHistory {
        val ids = ArrayList<String>()

        /**
         * Moves [id] to the end, the latest choice.
         */
        fun add(id: String) {
            ids.remove(id)
            ids.add(id)
            changed()
        }
    }
}
