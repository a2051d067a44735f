/*
 * Talks to the radar web service through a Retrofit interface built once at construction, using
 * lenient JSON that ignores unknown keys and the shared HTTP client. authenticate returns the
 * override's data when one is set; otherwise it runs the login call on the calling thread and
 * parses the body through JsonHelper. Parse errors are logged, and the result becomes
 * AuthenticationData. getTile also blocks: a successful response gives the body bytes, a 400 gives
 * an empty array after optional logging, and any other failure gives null after logging the error
 * body.
 */
package app.rallelix

import app.json.JsonHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import http.HttpClientProvider
import app.logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import app.logging.AppLogger
import retrofit2.Response
import retrofit2.Retrofit
import yo.lib.mp.model.radar.AuthenticationData
import java.nio.charset.Charset

class RallelixWebClient(
    baseUrl: String,
) {
    /**
     * Built eagerly, so a null client from HttpClientProvider makes the constructor throw.
     */
    private val api: RallelixApi = run {
        val json = Json {
            configureJson(this)
        }
        val contentType = "application/json".toMediaType()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory(contentType))
            .client(checkNotNull(HttpClientProvider.getClient()))
            .build()
            .create(RallelixApi::class.java)
    }

    /**
     * When set, authenticate returns this provider's data without any network request.
     */
    var authOverride: AuthProvider? = null

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    fun authenticate(login: String, password: String): AuthenticationData? {
        val authOverride = authOverride
        if (authOverride != null) {
            return authOverride.getAuthenticationData()
        }
        checkNotNull(api.authenticate(login = login, password = password)).execute()
            .let { resp: Response<ResponseBody> ->
                Logger.debug("RallelixRetrofitWebClient", "authenticate: resp code=" + resp.code())
                // Any missing step yields null: no body, a failed parse, or a parse result without
                // JSON. Otherwise the JSON goes to AuthenticationData.parseJson.
                return resp.body()?.bytes()
                    ?.let { bytes -> JsonHelper.tryParse(String(bytes, Charset.forName("utf-8"))) }
                    ?.let {
                        // A parse result that has JSON is used directly; only when it has none is
                        // its error logged.
                        if (it.json != null) return@let it.json
                        val error = it.error
                        if (error != null) {
                            AppLogger.logException(error)
                        }
                        null
                    }
                    ?.let(AuthenticationData.Companion::parseJson)
            }
    }

    fun getTile(
        z: Int,
        x: Int,
        y: Int,
        requestTimeString: String,
        colorSchemeId: Int,
        authHeaderValue: String,
    ): ByteArray? {
        checkNotNull(api.getTile(z, x, y, requestTimeString, colorSchemeId, authHeaderValue))
            .let { call ->
                Logger.debug("YoRadar::RallelixWebClient", "getTile: " + call.request().url)
                val resp = call.execute()
                val details = "x=$x, y=$y, z=$z, id=$colorSchemeId  $requestTimeString"
                Logger.debug("YoRadar::RallelixWebClient", "getTile: resp code=" + resp.code() + " for " + details)
                val body = resp.body()
                // A 400 is kept apart from other failures: it returns an empty array rather than
                // null, so callers can tell a rejected request from a failed one.
                return if (resp.isSuccessful && body != null) {
                    body.bytes()
                } else if (resp.code() == 400) {
                    resp.handleTileError(call.request())
                } else {
                    val message = resp.errorBody()?.string() ?: ""
                    Logger.debug("YoRadar::RallelixWebClient", "getTile: error=$message")
                    null
                }
            }
    }

    // Reports a rejected request time; the tile itself is answered with no data.
    private fun Response<*>.handleTileError(request: Request): ByteArray {
        // Only error bodies that contain the invalid-date text are logged; any other 400 body is
        // dropped silently.
        if (code() == 400) {
            errorBody()?.bytes()?.let(::decodeBody)?.let {
                if (it.contains("Invalid date format")) {
                    Logger.warn(
                        "RallelixRetrofitWebClient",
                        "handleTileErrorResponse: url=" + request.url + ", " + it,
                    )
                    AppLogger.logException(IllegalArgumentException(it))
                }
            }
        }
        // The empty array is returned whether or not anything was logged.
        return byteArrayOf()
    }

    private fun decodeBody(bytes: ByteArray): String? {
        return try {
            // Decoding with a charset replaces malformed bytes instead of throwing, so the null
            // branch covers only other exceptions.
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
