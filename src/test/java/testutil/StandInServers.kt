package testutil

import com.sun.net.httpserver.HttpServer
import server.IpLocationServer
import server.LandscapeServer
import server.LocationServer
import server.WeatherServer
import yo.core.options.AppPrefs
import java.io.File
import java.net.InetSocketAddress

/**
 * The app's servers as the stand-ins of stubs/server on one local port (the landscape server with
 * the showcase of [landscapes], which the location server lists near their places), with the app's
 * root domain pointed at them.
 */
fun startStandInServers(landscapes: File = File("stubs/server/landscapes.csv")): HttpServer {
    val http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val places = File("stubs/server/places.csv")
    LocationServer(places, http, landscapes)
    IpLocationServer(places, http)
    WeatherServer(File("stubs/server/weather.csv"), http)
    LandscapeServer(landscapes, File("stubs/server/landscape.jpg"), http)
    http.start()
    AppPrefs.setUserRootDomain("localhost:" + http.address.port)
    return http
}
