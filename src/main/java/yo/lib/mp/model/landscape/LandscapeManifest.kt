package yo.lib.mp.model.landscape

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * What a landscape says about itself: its [name], [type] ("native", "picture"...) and the cover
 * image shown for it.
 */
class LandscapeManifest(
    @get:JvmName("nameValue") var name: String? = null,
    @get:JvmName("typeValue") var type: String = "native"
) {
    fun getName(): String? = name

    fun getType(): String = type

    var coverId: String? = null

    /** The version of the manifest format; versions below 2 always blur the mask outline. */
    var formatVersion = 2

    /** The settings of the landscape's main view. */
    val defaultView = LandscapeViewManifest(this)

    /** The landscape may be panned down (native landscapes may not). */
    var isPanDownAllowed = true

    /** A sealed manifest is the landscape's as read; it takes no more changes. */
    var isSealed = false
        private set

    fun seal() {
        isSealed = true
    }

    /**
     * Reads the manifest's JSON ("manifest.json"): its name, type and cover, and its main view
     * ("defaultView").
     */
    fun readJson(json: kotlinx.serialization.json.JsonObject) {
        name = app.json.JsonHelper.getString(json, "name")
        type = app.json.JsonHelper.getString(json, "type") ?: type
        coverId = app.json.JsonHelper.getString(json, "coverId")
        formatVersion = app.json.JsonHelper.getInt(json, "formatVersion", formatVersion)
        isPanDownAllowed = app.json.JsonHelper.getBoolean(json, "panDownAllowed", true)
        app.json.JsonHelper.getObject(json, "defaultView")?.let { defaultView.readJson(it) }
        actions = app.json.JsonHelper.getArray(json, "actions")?.map { it.jsonPrimitive.content }
        features = app.json.JsonHelper.getArray(json, "features")?.map { it.jsonPrimitive.content.toInt() } ?: features
    }

    /** The feature ids the landscape switches on (4 is the egg hunt). */
    var features: List<Int> = emptyList()

    /** The actions the landscape offers through the HUD's actions button; null when it has none. */
    var actions: List<String>? = null

    private val orientationInfos = HashMap<Int, OrientationInfo>()

    /**
     * How a picture landscape is panned in an orientation (0 landscape, 1 portrait): the size it is
     * shown at and the point kept in view.
     */
    class OrientationInfo {
        var undisclosedSize: rs.lib.mp.pixi.Size? = null
        var pivot: math.Vector2? = null
    }

    fun getOrientationInfo(orientation: Int): OrientationInfo? = orientationInfos[orientation]

    fun setOrientationInfo(orientation: Int, value: OrientationInfo?) {
        if (value == null) orientationInfos.remove(orientation) else orientationInfos[orientation] = value
    }

    /**
     * Reads a landscape file's manifest.json: its name, type and default view.
     */
    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "name", name)
        JsonHelper.putString(map, "type", type)
        val view = LinkedHashMap<String, JsonElement>()
        defaultView.writeJson(view)
        map["defaultView"] = JsonObject(view)
        return JsonObject(map)
    }

    /**
     * Runs [block], which changes the manifest, as one edit.
     */
    fun modifySealed(block: () -> Unit) {
        block()
    }
}

fun LandscapeManifest.getDefaultView(): LandscapeViewManifest = defaultView
