package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object JsonHelper {
    /**
     * Throws SerializationException on malformed text.
     */
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * The result of a lenient parse: the element, or the exception it failed with.
     */
    class SampleParse(val element: JsonElement?, val exception: Exception?)

    private val lenientJson = Json { isLenient = true }

    /**
     * Parses hand-written JSON (unquoted keys allowed), as the built-in samples are.
     */
    @JvmStatic
    fun parseSample(text: String): SampleParse = try {
        SampleParse(lenientJson.parseToJsonElement(text), null)
    } catch (e: IllegalArgumentException) {
        SampleParse(null, e)
    }

    @JvmStatic
    fun serialize(json: JsonElement?): String = (json ?: JsonNull).toString()

    @JvmStatic
    fun getElement(json: JsonObject?, key: String): JsonElement? = json?.get(key)

    /**
     * The value of a primitive property as text; null when missing, JSON null or not a primitive.
     */
    @JvmStatic
    fun getString(json: JsonObject?, key: String): String? {
        val value = json?.get(key)
        return if (value is JsonPrimitive && value !is JsonNull) value.content else null
    }

    /**
     * A key with slashes is a path through nested objects: "sky/clouds" is json.sky.clouds.
     */
    @JvmStatic
    fun getObject(json: JsonObject?, key: String): JsonObject? =
        key.split('/').fold(json) { node, name -> node?.get(name) as? JsonObject }

    @JvmStatic
    fun getArray(json: JsonObject?, key: String): JsonArray? = json?.get(key) as? JsonArray

    /**
     * A boolean or "true"/"false" text; the default when missing or neither.
     */
    @JvmStatic
    fun getBoolean(json: JsonObject?, key: String, default: Boolean): Boolean =
        (json?.get(key) as? JsonPrimitive)?.booleanOrNull ?: default

    @JvmStatic
    fun getInt(json: JsonObject, key: String, default: Int): Int = getString(json, key)?.toIntOrNull() ?: default

    @JvmStatic
    fun getLong(json: JsonObject?, key: String, default: Long): Long =
        getString(json, key)?.toLongOrNull() ?: default

    /**
     * NaN when missing or not a number.
     */
    @JvmStatic
    fun getDouble(json: JsonObject, key: String): Double = getString(json, key)?.toDoubleOrNull() ?: Double.NaN

    /**
     * NaN when missing or not a number.
     */
    @JvmStatic
    @JvmOverloads
    fun getFloat(json: JsonObject, key: String, default: Float = Float.NaN): Float = getString(json, key)?.toFloatOrNull() ?: default

    @JvmStatic
    fun hasKey(json: JsonObject?, key: String): Boolean = json?.containsKey(key) == true

    @JvmStatic
    fun putElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement) {
        map[key] = value
    }

    /**
     * A null value writes nothing.
     */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value != null) map[key] = JsonPrimitive(value)
    }

    /**
     * Only a value other than the default is written.
     */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        if (value != default) map[key] = JsonPrimitive(value)
    }

    /**
     * A value equal to [default] (when one is given) writes nothing.
     */
    @JvmStatic
    @JvmOverloads
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int, default: Int? = null) {
        if (value != default) map[key] = JsonPrimitive(value)
    }

    /**
     * NaN writes nothing.
     */
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        if (!value.isNaN()) map[key] = JsonPrimitive(value)
    }
}
