package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonHelper {
    /**
     * Throws SerializationException on malformed text.
     */
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    @JvmStatic
    fun serialize(json: JsonElement?): String = (json ?: JsonNull).toString()

    @JvmStatic
    fun getElement(json: JsonObject, key: String): JsonElement? = json[key]

    /**
     * The value of a primitive property as text; null when missing, JSON null or not a primitive.
     */
    @JvmStatic
    fun asString(json: JsonObject, key: String): String? {
        val value = json[key]
        return if (value is JsonPrimitive && value !is JsonNull) value.content else null
    }
}
