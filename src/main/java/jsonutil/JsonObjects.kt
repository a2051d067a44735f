/*
 * Gives Java callers static casts of a parsed kotlinx JsonElement to an object, array or primitive
 * by way of the library's jsonObject, jsonArray and jsonPrimitive extensions, plus a builder for
 * string primitives and a content getter.
 */
package jsonutil

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Casts of parsed JSON elements; each throws IllegalArgumentException when the element is of
 * another kind.
 */
object JsonObjects {
    /**
     * asObject, toObject, asJsonObject and toJsonObject all return the same element.jsonObject, so
     * any of them may be used.
     */
    @JvmStatic
    fun asObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun toObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun asJsonObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun toJsonObject(element: JsonElement): JsonObject = element.jsonObject

    @JvmStatic
    fun toArray(element: JsonElement): JsonArray = element.jsonArray

    /**
     * asPrimitive, toJsonPrimitive and primitive(JsonElement) do the same cast; JsonNull is a
     * JsonPrimitive, so it passes.
     */
    @JvmStatic
    fun asPrimitive(element: JsonElement): JsonPrimitive = element.jsonPrimitive

    @JvmStatic
    fun toJsonPrimitive(element: JsonElement): JsonPrimitive = element.jsonPrimitive

    @JvmStatic
    fun primitive(element: JsonElement): JsonPrimitive = element.jsonPrimitive

    /**
     * A string element.
     */
    @JvmStatic
    fun primitive(value: String): JsonPrimitive = JsonPrimitive(value)
}

/** The primitive's text (content). */
fun kotlinx.serialization.json.JsonPrimitive.getContent(): String = content
