package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * App-wide values kept across launches: the version code of the last launch (0 before the first).
 */
object GeneralOptions : OptionsGroup("general") {
    private var versionCode = 0

    @JvmStatic
    fun getVersionCode(): Int = versionCode

    @JvmStatic
    fun setVersionCode(value: Int) {
        if (versionCode == value) return
        versionCode = value
        changed()
    }

    override fun doReadJson(json: JsonObject?) {
        versionCode = json?.get("versionCode")?.jsonPrimitive?.intOrNull ?: 0
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        map["versionCode"] = JsonPrimitive(versionCode)
    }
}
