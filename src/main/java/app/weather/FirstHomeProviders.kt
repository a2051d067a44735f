package app.weather

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The current-weather provider the first home location came with; WeatherManager falls back to
 * it when fallback is enabled and nothing else was chosen.
 */
class FirstHomeProviders(manager: WeatherManager, private val currentProviderId: String?) {

    fun getProviderId(requestId: String): String? = if (requestId == "current") currentProviderId else null

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "current", currentProviderId)
    }

    companion object {
        /** null when the state has none. */
        fun fromJson(manager: WeatherManager, json: JsonObject?): FirstHomeProviders? {
            if (json == null) return null
            return FirstHomeProviders(manager, JsonHelper.getString(json, "current"))
        }
    }
}
