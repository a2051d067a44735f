package yo.lib.mp.model.landscape

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.LandscapeManager

/**
 * The landscape that "#random" stands for, kept in the landscape options under "random".
 */
open class RandomLandscapeController(private val manager: LandscapeManager) {
    private var currentId: String? = null

    fun getCurrentId(): String = currentId ?: manager.defaultLandscapeId

    /**
     * The model has loaded: "#random" shows the default landscape until another is picked.
     */
    fun afterYoModelLoaded() {
        if (currentId == null) currentId = manager.defaultLandscapeId
    }

    /**
     * Nothing to set up beyond the load.
     */
    fun start() {
    }

    fun readJson() {
        currentId = JsonHelper.getString(JsonHelper.getObject(manager.repo.getOptionsJson(), "random"), "currentId")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val random = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(random, "currentId", currentId)
        map["random"] = JsonObject(random)
    }
}
