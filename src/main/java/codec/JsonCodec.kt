package codec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Parses JSON text with a kotlinx Json configuration.
 */
class JsonCodec(private val json: Json) {
    /**
     * Throws SerializationException on malformed text.
     */
    fun decode(text: String): JsonElement = json.parseToJsonElement(text)

    companion object {
        /**
         * The default configuration (Json.Default).
         */
        @JvmField
        val default = JsonCodec(Json.Default)
    }
}

/**
 * Throws IllegalArgumentException when the element is not an object.
 */
fun JsonElement.asJsonObject(): JsonObject = jsonObject

/**
 * Throws IllegalArgumentException when the element is not an array.
 */
fun JsonElement.asJsonArray(): JsonArray = jsonArray
