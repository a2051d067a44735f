/*
 * Keeps one location id that is read from and written to JSON under "locationId". Each set, read
 * into JSON or write calls AppContext.get().check(), except during readFromJson, where the
 * updating flag suppresses it.
 */
package app.location

import app.json.JsonHelper
import app.core.AppContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LocationIdStore {
    private var updating = false
    private var locationId: String? = null

    private fun ensureInitialized() {
        if (updating) return
        AppContext.get().check()
    }

    fun getLocationId(): String? = locationId

    fun readFromJson(json: JsonObject?): Boolean {
        // A null object leaves the id unchanged and returns false.
        if (json == null) return false
        updating = true
        ensureInitialized()
        setLocationId(JsonHelper.getString(json, "locationId"))
        updating = false
        return true
    }

    fun setLocationId(id: String?) {
        locationId = id
        ensureInitialized()
    }

    fun writeToMap(parent: MutableMap<String, JsonElement>) {
        ensureInitialized()
        JsonHelper.putString(parent, "locationId", locationId)
    }
}

/** The stored id, for the callers that read it as a property. */
val LocationIdStore.locationId: String?
    get() = getLocationId()
