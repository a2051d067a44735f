/*
 * Holds one purchase's sku and signature and maps them to and from the nested options JSON.
 * writeJson rebuilds the subscription object from these two fields alone.
 */
package payment

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A purchase the store reported, kept in the options as
 * "subscription": {"purchase": {"sku": ...}, "signature": ...}.
 */
class Purchase {
    var sku = ""
    var signature: String? = null

    fun readJson(json: JsonObject?) {
        val subscription = json?.get("subscription") as? JsonObject
        val purchase = subscription?.get("purchase") as? JsonObject
        // A missing or non-object subscription or purchase, or a missing sku, leaves sku empty
        // rather than null.
        sku = purchase?.get("sku")?.jsonPrimitive?.contentOrNull ?: ""
        signature = subscription?.get("signature")?.jsonPrimitive?.contentOrNull
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val subscription = LinkedHashMap<String, JsonElement>()
        subscription["purchase"] = JsonObject(mapOf("sku" to JsonPrimitive(sku)))
        // A null signature is left out of the JSON, so reading it back gives null again.
        signature?.let { subscription["signature"] = JsonPrimitive(it) }
        parent["subscription"] = JsonObject(subscription)
    }
}
