package yo.lib.mp.model.landscape

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The water of a landscape view: the manifest's water config ([config]) and the user's settings
 * for it (its JSON, as read and written with the view's info).
 */
class WaterInfo(val viewInfo: LandscapeViewInfo) {
    var config: WaterConfig? = null
        private set
    private var settings: JsonObject? = null

    fun setConfig(value: WaterConfig) {
        config = value
    }

    fun readJson(json: JsonObject) {
        settings = json
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        settings?.let { map.putAll(it) }
    }

    fun copy(viewInfo: LandscapeViewInfo): WaterInfo {
        val copy = WaterInfo(viewInfo)
        copy.setContent(this)
        return copy
    }

    fun setContent(other: WaterInfo) {
        config = other.config
        settings = other.settings
    }

    override fun toString(): String = JsonHelper.serialize(settings)
}
