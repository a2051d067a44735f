package yo.lib.mp.model.landscape

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal
import t5.Clock
import yo.lib.mp.gl.landscape.context.LandscapeRegistry
import yo.lib.mp.model.LandscapeManager

/**
 * The landscape that "#random" stands for, kept in the landscape options under "random".
 */
open class RandomLandscapeController(private val manager: LandscapeManager) {
    @get:JvmName("currentIdValue")
    var currentId: String? = null
        private set
    private var seenAtMs = 0L

    /**
     * Dispatched when another landscape has been picked for "#random".
     */
    val onSwitch = Signal()

    fun getCurrentId(): String = currentId ?: manager.defaultLandscapeId

    /**
     * The landscape picked ahead for the next switch; null until one is.
     */
    private var nextId: String? = null

    fun getNextId(): String? = nextId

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

    /**
     * The current random landscape is on screen: after a day of it, another of the native
     * landscapes this build can show is picked.
     */
    fun seeCurrent() {
        val now = Clock.now()
        if (seenAtMs == 0L) {
            seenAtMs = now
            return
        }
        if (now - seenAtMs < SWITCH_AFTER_MS) return
        val others = NativeLandscapeIds.IDS.filter { it != getCurrentId() && LandscapeRegistry.find(it) != null }
        if (others.isEmpty()) return
        currentId = others.random()
        seenAtMs = now
        manager.invalidate()
        onSwitch.dispatch()
    }

    fun readJson() {
        currentId = JsonHelper.getString(JsonHelper.getObject(manager.repo.getOptionsJson(), "random"), "currentId")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val random = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(random, "currentId", currentId)
        map["random"] = JsonObject(random)
    }

    companion object {
        const val SWITCH_AFTER_MS = 24 * 3600 * 1000L
    }
}
