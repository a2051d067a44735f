/*
 * Keeps the landscape sound volume in the "sound" options group and reads it from and writes it to
 * that group's JSON.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import yo.core.options.OptionsGroup

object SoundOptions : OptionsGroup("sound") {
    /** The landscape's sound volume, 0 to 1. */
    var volume = 1f
        private set

    override fun doReadJson(json: JsonObject?) {
        // A missing or non-numeric volume reads as 1, which is full volume.
        volume = json?.get("volume")?.jsonPrimitive?.floatOrNull ?: 1f
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["volume"] = JsonPrimitive(volume)
    }
}
