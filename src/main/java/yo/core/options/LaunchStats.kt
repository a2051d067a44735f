/*
 * Keeps four launch counters and times in a map that is read from and written to this group's part
 * of the options JSON. Setters go through put, which ignores an unchanged value and otherwise
 * stores it and calls changed(), so the root options save. Getters return 0 for a key that is
 * absent. Reading clears the map first, so keys missing from the JSON fall back to 0.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Launch statistics kept across launches: launch and session counts, and the times (ms) the main
 * screen was last stopped and destroyed. Each value is 0 until set.
 */
object LaunchStats : OptionsGroup("launchStats") {
    /**
     * Only these keys are read back, and they are written in this order. Any other entry in the
     * JSON is ignored.
     */
    private val keys = listOf("launchCount", "sessionCount", "lastStopTime", "lastDestroyTime")
    private val values = HashMap<String, Long>()

    @JvmStatic
    fun getLaunchCount(): Long = get("launchCount")

    @JvmStatic
    fun setLaunchCount(value: Long) = put("launchCount", value)

    @JvmStatic
    fun getSessionCount(): Long = get("sessionCount")

    @JvmStatic
    fun setSessionCount(value: Long) = put("sessionCount", value)

    @JvmStatic
    fun getLastStopTime(): Long = get("lastStopTime")

    @JvmStatic
    fun setLastStopTime(value: Long) = put("lastStopTime", value)

    @JvmStatic
    fun setLastDestroyTime(value: Long) = put("lastDestroyTime", value)

    private fun get(key: String): Long = values[key] ?: 0L

    private fun put(key: String, value: Long) {
        // Storing the current value, such as 0 on an empty map, changes nothing and triggers no
        // save.
        if (get(key) == value) return
        values[key] = value
        changed()
    }

    override fun doReadJson(json: JsonObject?) {
        values.clear()
        for (key in keys) {
            json?.get(key)?.jsonPrimitive?.longOrNull?.let { values[key] = it }
        }
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        for (key in keys) {
            map[key] = JsonPrimitive(get(key))
        }
    }
}
