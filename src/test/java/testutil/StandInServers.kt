package testutil

import app.core.AppContext
import com.sun.net.httpserver.HttpServer
import credentials.ForecaCredentials
import server.CommentsServer
import server.IpLocationServer
import server.LandscapeServer
import server.LocationServer
import server.RadarServer
import server.WeatherServer
import yo.core.options.AppPrefs
import java.io.File
import java.net.InetSocketAddress

/**
 * The app's servers as the stand-ins of stubs/server on one local port (the landscape server with
 * the showcase of [landscapes], which the location server lists near their places, the weather
 * server with the climates of [weatherData], the places of [places], the comments server, the radar
 * server), with the app's root domain, the radar's server name and login pointed at them; tests that
 * look at what a server was asked keep this.
 */
class StandInServers(
    landscapes: File = File("stubs/server/landscapes.csv"),
    weatherData: File = File("stubs/server/weather.csv"),
    private val places: File = File("stubs/server/places.csv"),
) {
    val http: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val location = LocationServer(places, http, landscapes)
    val weather = WeatherServer(weatherData, http)
    val radar = RadarServer(places, File("stubs/server/radar-accounts.csv"), weather, http)

    init {
        IpLocationServer(places, http)
        LandscapeServer(landscapes, File("stubs/server/landscape.jpg"), http)
        CommentsServer(File("stubs/server/comments.csv"), http)
        http.start()
        AppPrefs.setUserRootDomain("localhost:" + http.address.port)
        // The radar's server under that domain (the stored debug options' mapServerName) and the app's radar login.
        File(AppContext.getContext().filesDir, "options.json").writeText("""{"debug":{"mapServerName":"radar"}}""")
        ForecaCredentials.set("village", "radar-pass")
    }
}

fun startStandInServers(landscapes: File = File("stubs/server/landscapes.csv")): HttpServer = StandInServers(landscapes).http
