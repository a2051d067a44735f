package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

object JsonHelper {
    /**
     * Throws SerializationException on malformed text.
     */
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    fun parseJson(text: String): JsonElement = parse(text)

    /**
     * The result of a lenient parse: the element, or the exception it failed with.
     */
    class SampleParse(val element: JsonElement?, val exception: Exception?) {
        val json: JsonElement?
            get() = element

        val error: Exception?
            get() = exception
    }

    /** Parses [text]; the result holds the element, or the exception the parse failed with. */
    @JvmStatic
    fun tryParse(text: String): SampleParse = try {
        SampleParse(Json.parseToJsonElement(text), null)
    } catch (e: IllegalArgumentException) {
        SampleParse(null, e)
    }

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
    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean = getBoolean(json as? JsonObject, key, default)

    @JvmStatic
    fun getInt(json: JsonObject, key: String, default: Int): Int = getString(json, key)?.toIntOrNull() ?: default

    @JvmStatic
    /** [json]'s entries in a map that can be changed (empty for null). */
    fun toMutableMap(json: JsonObject?): MutableMap<String, JsonElement> = json?.toMutableMap() ?: LinkedHashMap()

    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    fun getLong(json: JsonObject?, key: String, default: Long): Long =
        getString(json, key)?.toLongOrNull() ?: default

    fun getLong(json: JsonElement?, key: String, default: Long): Long = getLong(json as? JsonObject, key, default)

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
    @JvmOverloads
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean = false) {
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

    @JvmStatic
    fun fromString(text: String): JsonElement = parse(text)

    @JvmStatic
    fun toJsonObject(text: String): JsonObject = parse(text).jsonObject

    @JvmStatic
    fun toJsonString(json: JsonElement?): String = serialize(json)

    @JvmStatic
    fun stringify(json: JsonElement?): String = serialize(json)

    @JvmStatic
    fun toFormattedString(json: JsonElement?): String = serialize(json)

    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = getString(json as? JsonObject, key)

    @JvmStatic
    fun asString(json: JsonObject?, key: String): String? = getString(json, key)

    @JvmStatic
    fun findString(json: JsonObject?, key: String): String? = getString(json, key)

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = getObject(json as? JsonObject, key)

    @JvmStatic
    fun getJsonObject(json: JsonObject?, key: String): JsonObject? = getObject(json, key)

    @JvmStatic
    fun getJsonObject(json: JsonElement?, key: String): JsonObject? = getObject(json as? JsonObject, key)

    @JvmStatic
    fun getJsonArray(json: JsonObject?, key: String): JsonArray? = getArray(json, key)

    @JvmStatic
    fun getArray(json: JsonElement?, key: String): JsonArray? = getArray(json as? JsonObject, key)

    @JvmStatic
    fun getInt(json: JsonElement, key: String, default: Int): Int = getString(json, key)?.toIntOrNull() ?: default

    /** The value under [key], of any kind; null when missing. */
    @JvmStatic
    fun find(json: JsonObject?, key: String): JsonElement? = json?.get(key)

    @JvmStatic
    fun array(json: JsonObject?, key: String): JsonArray? = getArray(json, key)

    @JvmStatic
    fun getFloatOrDefault(json: JsonObject, key: String, default: Float): Float = getFloat(json, key, default)

    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    fun put(map: MutableMap<String, JsonElement>, key: String, value: Long) = putLong(map, key, value)

    @JvmStatic
    @JvmName("putToNullable")
    fun put(map: MutableMap<String, JsonElement?>, key: String, value: String?) {
        if (value != null) map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject) = putElement(map, key, value)

    @JvmStatic
    fun setJsonObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject) = putElement(map, key, value)

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray) = putElement(map, key, value)

    @JvmStatic
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) = putBoolean(map, key, value, default)

    @JvmStatic
    fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = putInt(map, key, value)

    @JvmStatic
    fun setIntWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Int, default: Int) = putInt(map, key, value, default)

    @JvmStatic
    fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = putFloat(map, key, value)

    /**
     * The map under [key] that [map] holds as an object, made and put there when it has none; the
     * object sees what is put in the map later.
     */
    @JvmStatic
    fun getOrCreateMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val child = LinkedHashMap<String, JsonElement>()
        (map[key] as? JsonObject)?.let { child.putAll(it) }
        map[key] = JsonObject(child)
        return child
    }

    @JvmStatic
    fun toJsonText(json: JsonElement?): String = serialize(json)

    @JvmName("putStringTo")
    fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = putString(this, key, value)

    @JvmName("putArrayTo")
    fun MutableMap<String, JsonElement>.putArray(key: String, value: JsonArray) = putElement(this, key, value)

    @JvmName("getStringOf")
    fun JsonObject?.getString(key: String): String? = getString(this, key)

    @JvmName("getObjectOf")
    fun JsonObject?.getObject(key: String): JsonObject? = getObject(this, key)

    @JvmName("getArrayOf")
    fun JsonObject?.getArray(key: String): JsonArray? = getArray(this, key)
}
