package yo.lib.mp.model.radar

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement

/**
 * The radar server's access token, valid for [expiresIn] seconds from [timestamp] (ms, set when
 * it is received); [authHeaderValue] is the Authorization header that carries it.
 */
class AuthenticationData(val accessToken: String, val expiresIn: Long, var timestamp: Long = 0L) {
    var authHeaderValue: String? = null

    val token: String
        get() = accessToken

    companion object {
        /** Reads {"access_token": ..., "expires_in": seconds}; null without a token. */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val token = JsonHelper.getString(json, "access_token") ?: return null
            val expiresIn = JsonHelper.getString(json, "expires_in")?.toLongOrNull() ?: return null
            return AuthenticationData(token, expiresIn)
        }
    }
}
