package yo.lib.mp.model.landscape.eggHunt

import app.json.JsonHelper
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.ObservableValue

/**
 * The egg hunt game across landscapes: the eggs found so far and whether the hunt is over, read
 * from and written to the egg hunt options' JSON. A change is announced on [onChange].
 */
class EggHuntModel(json: String?) {
    val onChange = ObservableValue<Any?>(null)
    var isEnabled = false
    val foundIds = LinkedHashSet<String>()
    var isFinished = false
        private set

    init {
        val obj = json?.let { JsonHelper.parse(it) as? JsonObject }
        (obj?.get("found") as? JsonArray)?.forEach { foundIds.add(it.jsonPrimitive.content) }
        isFinished = JsonHelper.getBoolean(obj, "finished", false)
    }

    /** The egg of number [index]; an egg is found once, when it is tapped. */
    fun getEgg(index: Int): Egg = Egg(this, index.toString())

    class Egg(val hunt: EggHuntModel, val id: String) {
        val isFound: Boolean get() = id in hunt.foundIds

        fun find() {
            if (!hunt.foundIds.add(id)) return
            hunt.onChange.dispatch(hunt)
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        map["found"] = JsonArray(foundIds.map { JsonPrimitive(it) })
        JsonHelper.putBoolean(map, "finished", isFinished, false)
    }
}
