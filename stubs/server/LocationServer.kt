// Stand-in for the app's location server and its IP-location service: small HTTP servers on
// localhost that answer from a data file of places (places.csv beside this file).
//   GET /location?id=<id> or ?lat=<lat>&lon=<lon>  -> {"l": {the place's record}} (the place with
//       that id, or the nearest place to the point); 404 for an unknown id. Given the landscape
//       server's data file, the record lists the landscapes near the place ("landscapes": {"l":
//       [{"id", "v", "name"}]}, from the file's fifth column), read again on each request.
//   GET /search?q=<text> -> [{"geoname_id", "value", "name"}] of the places whose name starts with it.
//   GET /ip -> {"ip", "latitude", "longitude"} of the place whose line lists the caller's
//       address; 404 when no line does.
// Both may share one HttpServer (and its port) with WeatherServer, as the app's server names all
// go to the one root domain (AppPrefs.setUserRootDomain("localhost:<port>")).
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** The places of the data file. */
class Places(dataFile: File) {
    class Place(
        val id: String, val name: String, val path: String, val latitude: Double, val longitude: Double,
        val elevation: String, val timeZone: String, val addresses: List<String>,
    ) {
        /** The record the app reads (LocationData.readJson); the digest changes with the record. */
        fun toJson(landscapes: String? = null): String {
            val fields = "\"id\":\"$id\",\"name\":\"$name\",\"path\":\"$path\",\"latitude\":\"$latitude\"," +
                "\"longitude\":\"$longitude\",\"elevation\":\"$elevation\",\"e_time_zone\":\"$timeZone\"" +
                (if (landscapes != null) ",\"landscapes\":$landscapes" else "")
            return "{$fields,\"e_digest\":\"" + Integer.toHexString(fields.hashCode()) + "_" + timeZone + "\"}"
        }
    }

    val all: List<Place> = dataFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(',') }
        .map { Place(it[0], it[1], it[2], it[3].toDouble(), it[4].toDouble(), it[5], it[6], it[7].split(' ').filter { a -> a.isNotEmpty() }) }

    fun byId(id: String): Place? {
        val key = if (id.startsWith("gn:")) id else "gn:$id"
        return all.firstOrNull { it.id == key }
    }

    fun nearest(lat: Double, lon: Double): Place = all.minBy { distance(lat, lon, it.latitude, it.longitude) }

    fun byAddress(address: String): Place? = all.firstOrNull { address in it.addresses }

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * asin(sqrt(a))
    }
}

internal fun newLocalServer(): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)

internal fun queryParams(exchange: HttpExchange): Map<String, String> =
    (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

internal fun sendJson(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

class LocationServer(dataFile: File, val server: HttpServer = newLocalServer(), private val landscapes: File? = null) {
    private val places = Places(dataFile)

    /** The location requests answered so far, errors included. */
    val requestCount = AtomicInteger()

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/location") { exchange -> exchange.use { answer(it) } }
        server.createContext("/search") { exchange -> exchange.use { search(it) } }
    }

    fun start(): LocationServer = apply { server.start() }

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        val params = queryParams(exchange)
        val id = params["id"]
        val lat = params["lat"]?.toDoubleOrNull()
        val lon = params["lon"]?.toDoubleOrNull()
        val place = when {
            id != null -> places.byId(id)
            lat != null && lon != null -> places.nearest(lat, lon)
            else -> return sendJson(exchange, 400, "{\"error\":\"id or lat/lon missing\"}")
        } ?: return sendJson(exchange, 404, "{\"error\":\"unknown location\"}")
        sendJson(exchange, 200, "{\"l\":" + place.toJson(landscapesNear(place)) + "}")
    }

    /** The landscapes of the landscape data file whose fifth column names [place]; null without the file. */
    private fun landscapesNear(place: Places.Place): String? {
        val lines = landscapes?.readLines() ?: return null
        return lines.filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(',') }
            .filter { place.id in it.getOrElse(4) { "" }.split(' ') }
            .joinToString(",", "{\"l\":[", "]}") { "{\"id\":\"${it[1]}\",\"v\":${it[3].trim()},\"name\":\"${it[2]}\"}" }
    }

    private fun search(exchange: HttpExchange) {
        val query = (queryParams(exchange)["q"] ?: "").lowercase()
        val found = places.all.filter { query.isNotEmpty() && it.name.lowercase().startsWith(query) }
        sendJson(exchange, 200, found.joinToString(",", "[", "]") {
            "{\"geoname_id\":\"${it.id}\",\"value\":\"${it.name}\",\"name\":\"${it.name}\"}"
        })
    }
}

class IpLocationServer(dataFile: File, val server: HttpServer = newLocalServer()) {
    private val places = Places(dataFile)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/ip") { exchange -> exchange.use { answer(it) } }
    }

    fun start(): IpLocationServer = apply { server.start() }

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val address = exchange.remoteAddress.address.hostAddress
        val place = places.byAddress(address)
            ?: return sendJson(exchange, 404, "{\"error\":\"address not placed\",\"ip\":\"$address\"}")
        sendJson(exchange, 200, "{\"ip\":\"$address\",\"latitude\":\"${place.latitude}\",\"longitude\":\"${place.longitude}\"}")
    }
}
