/*
 * Supplies radar tile bytes, authenticating first when needed. getTile checks the authentication
 * held in YoModel.radar and, if it is not valid, calls ensureAuthenticated. That reuses the cached
 * token until it expires, or else fetches a new one with stored credentials, stamps it and
 * publishes it both locally and to YoModel.radar. Authentications and tile fetches are sent to
 * analytics, and exceptions are logged and turned into false or null.
 */
package app.rallelix

import credentials.ForecaCredentials
import kotlinx.serialization.SerializationException
import app.logging.Logger
import analytics.Analytics
import rs.core.severe
import app.core.AppContext
import app.core.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.isAuthenticationDatValid

class RadarTileProvider(private val webClient: RallelixWebClient) {
    private var authData: AuthenticationData? = null

    private fun isAuthValid(): Boolean {
        val current = authData ?: return false
        // The timestamp is in milliseconds and expiresIn in seconds. For example, stamped at
        // 10000, checked at 3610000 with expiresIn 3600: 3600 < 3600 is false, so the token counts
        // as expired.
        return (AppContext.now() - current.timestamp) / 1000 < current.expiresIn
    }

    private fun refreshAuth(): Boolean {
        if (authData != null && isAuthValid()) {
            return true
        }
        // The old data is cleared before the request, so a failed authentication leaves no stale
        // token here.
        authData = null
        val data =
            webClient.authenticate(
                ForecaCredentials.getLogin() ?: error("Required value was null."), ForecaCredentials.getPassword() ?: error("Required value was null."))
        trackAction("auth")
        Logger.info("YoRadar::RallelixWebClient", "authenticate: success=${data != null}")
        if (data != null) {
            data.timestamp = AppContext.now()
            data.authHeaderValue = "Bearer ${data.accessToken}"
            authData = data
            YoModel.radar.authenticationData = data
            return true
        }
        return false
    }

    private fun trackAction(action: String) {
        Analytics.logEvent("radar_rallelix", mapOf("action" to action))
    }

    fun getTile(x: Int, y: Int, z: Int, id: Int, time: String): ByteArray? {
        if (!YoModel.radar.isAuthenticationDatValid() && !ensureAuthenticated()) {
            return null
        }
        // The header is read from YoModel.radar, not from the local field, so data published by
        // other code is used too.
        val authData = YoModel.radar.authenticationData
        val authHeaderValue = authData?.authHeaderValue ?: return null
        return try {
            // The web client takes z, x, y in that order, unlike this method's x, y, z.
            webClient.getTile(z, x, y, time, id, authHeaderValue).also {
                trackAction("tile")
            }
        } catch (t: Exception) {
            severe(t)
            null
        }
    }

    /**
     * Synchronized so only one authentication runs at a time; a caller that waited finds the
     * refreshed, still-valid token and returns true without another request. In debug builds a
     * SerializationException is rethrown wrapped instead of being logged.
     */
    @Synchronized
    fun ensureAuthenticated(): Boolean {
        return try {
           return refreshAuth()
        } catch (e: kotlinx.serialization.SerializationException) {
            if (DebugFlags.isDebug) {
                throw IllegalStateException(e)
            }
            severe(e)
            false
        } catch (t: Exception) {
            severe(t)
            false
        }
    }

    companion object
}
