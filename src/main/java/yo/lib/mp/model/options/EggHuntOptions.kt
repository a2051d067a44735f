package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import yo.core.options.OptionsGroup

object EggHuntOptions : OptionsGroup("eggHunt") {
    /** The egg hunt model's JSON (EggHuntModel reads and writes it); null before the first hunt. */
    @set:JvmName("jsonStringValue")
    var jsonString: String? = null
        set(value) {
            if (field == value) return
            field = value
            changed()
        }

    /** Written on the model's (main) thread: the egg hunt changes on the GL thread. */
    fun setJsonString(value: String?) {
        app.core.AppContext.mainThreadController.post { jsonString = value }
    }

    /** The user has the egg hunt on (it is, unless switched off). */
    private var enabled = true

    fun isEnabled(): Boolean = enabled

    override fun doReadJson(json: JsonObject?) {
        jsonString = json?.get("json")?.jsonPrimitive?.contentOrNull
        enabled = json?.get("enabled")?.jsonPrimitive?.contentOrNull != "false"
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["json"] = JsonPrimitive(jsonString)
        if (!enabled) map["enabled"] = JsonPrimitive(false)
    }
}
