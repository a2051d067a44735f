package app.weather

import app.alerts.AlertResponse
import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.event.Signal

/**
 * What the app keeps about the weather alerts it has shown, by alert id; saved with the weather
 * state under "alertInfos".
 */
class AlertInfos {
    val alertInfosEvents = Signal()

    /** The infos changed (alertInfosEvents). */
    val changeEvent: Signal
        get() = alertInfosEvents
    private var infos: Map<String, JsonElement> = emptyMap()

    /**
     * What is kept about one alert: {"ignored": true} once the user has dismissed it.
     */
    class AlertInfo(val id: String, private var json: JsonObject, private val owner: AlertInfos? = null) {
        fun isIgnored(): Boolean = JsonHelper.getBoolean(json, "ignored", false)

        /**
         * The alert is shown (its screen was opened).
         */
        var enabled: Boolean
            get() = JsonHelper.getBoolean(json, "enabled", false)
            set(value) {
                json = JsonObject(json + ("enabled" to JsonPrimitive(value)))
            }

        fun setSeen(value: Boolean) {
            json = JsonObject(json + ("seen" to JsonPrimitive(value)))
        }

        /**
         * Writes the changes back into the infos; save() stores them.
         */
        fun update() {
            owner?.put(id, json)
        }
    }

    private fun put(id: String, json: JsonObject) {
        infos = infos + (id to json)
    }

    /**
     * The infos changed: the weather state is saved.
     */
    fun save() {
        alertInfosEvents.dispatch()
    }

    /**
     * The alerts that came with the weather get an info each; those already kept stay as they are.
     */
    fun add(report: AlertResponse) {
        val fresh = report.alerts.filter { it.id !in infos }
        if (fresh.isEmpty()) return
        infos = infos + fresh.associate { it.id to JsonObject(emptyMap()) }
        save()
    }

    val byId: Map<String, AlertInfo>
        get() = infos.entries.mapNotNull { (id, value) -> (value as? JsonObject)?.let { id to AlertInfo(id, it, this) } }.toMap()

    fun readJson(json: JsonObject?) {
        infos = (json?.get("alertInfos") as? JsonObject)?.toMap() ?: emptyMap()
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        if (infos.isNotEmpty()) parent["alertInfos"] = JsonObject(infos)
    }
}
