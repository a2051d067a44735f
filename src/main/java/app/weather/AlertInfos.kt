package app.weather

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

    fun readJson(json: JsonObject?) {
        infos = (json?.get("alertInfos") as? JsonObject)?.toMap() ?: emptyMap()
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        if (infos.isNotEmpty()) parent["alertInfos"] = JsonObject(infos)
    }
}
