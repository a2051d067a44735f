package app.weather

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal

/**
 * What the app keeps about the weather alerts it has shown, by alert id; saved with the weather
 * state under "alertInfos".
 */
class AlertInfos {
    val alertInfosEvents = Signal()
    private var infos: Map<String, JsonElement> = emptyMap()

    /**
     * What is kept about one alert: {"ignored": true} once the user has dismissed it.
     */
    class AlertInfo(val id: String, private val json: JsonObject) {
        fun isIgnored(): Boolean = JsonHelper.getBoolean(json, "ignored", false)
    }

    val byId: Map<String, AlertInfo>
        get() = infos.entries.mapNotNull { (id, value) -> (value as? JsonObject)?.let { id to AlertInfo(id, it) } }.toMap()

    fun readJson(json: JsonObject?) {
        infos = (json?.get("alertInfos") as? JsonObject)?.toMap() ?: emptyMap()
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        if (infos.isNotEmpty()) parent["alertInfos"] = JsonObject(infos)
    }
}
