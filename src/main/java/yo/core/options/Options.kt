package yo.core.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The app's options. The default host is stored on the first launch, so it marks every later one.
 */
object Options : OptionsGroup("app") {
    private var defaultHost: String? = null
    private var landscapeSelected = false

    /**
     * The native landscapes the user has chosen, oldest first.
     */
    @JvmField
    val nativeLandscapeHistory = LandscapeHistory()

    @JvmStatic
    fun getDefaultHost(): String? = defaultHost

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

    override fun doReadJson(json: JsonObject?) {
        defaultHost = json?.get("defaultHost")?.jsonPrimitive?.contentOrNull
        landscapeSelected = json?.get("landscapeSelected")?.jsonPrimitive?.booleanOrNull ?: false
        nativeLandscapeHistory.ids.clear()
        (json?.get("nativeLandscapeHistory") as? JsonArray)?.forEach { e ->
            e.jsonPrimitive.contentOrNull?.let { nativeLandscapeHistory.ids.add(it) }
        }
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        defaultHost?.let { map["defaultHost"] = JsonPrimitive(it) }
        map["landscapeSelected"] = JsonPrimitive(landscapeSelected)
        map["nativeLandscapeHistory"] = JsonArray(nativeLandscapeHistory.ids.map { JsonPrimitive(it) })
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
