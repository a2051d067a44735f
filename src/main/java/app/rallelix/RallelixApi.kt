package app.rallelix

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The radar server's API: a token for a login, and a radar tile (PNG) of a map square z/x/y at a
 * time, in a colour scheme.
 */
interface RallelixApi {
    @GET("authorize/token")
    fun authenticate(@Query("user") login: String, @Query("password") password: String): Call<ResponseBody>

    @GET("api/v1/tile/{z}/{x}/{y}/{time}/{id}")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Path("time") time: String,
        @Path("id") colorSchemeId: Int,
        @Header("Authorization") authHeaderValue: String,
    ): Call<ResponseBody>
}

/** Gives the radar's token without asking the server. */
fun interface AuthProvider {
    fun getAuthenticationData(): yo.lib.mp.model.radar.AuthenticationData?
}
