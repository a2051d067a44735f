// Stand-in for the radar tile server (its token, times and tile API): on the stand-in servers'
// shared local port, it computes each tile from the weather stand-in's data, rain where the
// nearest place with a weather line rains in that hour.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

/**
 * `GET /authorize/token?user=&password=`: a token for an account of [accountsFile] (login,password
 * a line); `GET /api/v1/times`: the last six hours; `GET /api/v1/tile/z/x/y/time/scheme` with
 * "Authorization: Bearer <token>": a 256 px PNG, translucent blue where it rains, clear elsewhere.
 */
class RadarServer(placesFile: File, accountsFile: File, private val weather: WeatherServer, server: HttpServer) {
    private val places: List<Triple<String, Double, Double>> = placesFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(',') }.map { Triple(it[0], it[3].toDouble(), it[4].toDouble()) }

    private val accounts: Map<String, String> = accountsFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .associate { it.substringBefore(',') to it.substringAfter(',') }

    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** The tiles answered so far, "z/x/y/time". */
    val tiles = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        server.createContext("/authorize/token") { exchange -> exchange.use { authorize(it) } }
        server.createContext("/api/v1/times") { exchange -> exchange.use { times(it) } }
        server.createContext("/api/v1/tile/") { exchange -> exchange.use { tile(it) } }
    }

    private fun authorize(exchange: HttpExchange) {
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val login = params["user"]
        if (login == null || accounts[login] != params["password"]) {
            return send(exchange, 401, "application/json", "{\"error\":\"invalid_grant\"}".toByteArray())
        }
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        send(exchange, 200, "application/json", "{\"access_token\":\"$token\",\"expires_in\":\"3600\"}".toByteArray())
    }

    private fun times(exchange: HttpExchange) {
        val now = Instant.now().truncatedTo(ChronoUnit.HOURS)
        val available = (5 downTo 0).map { now.minus(it.toLong(), ChronoUnit.HOURS).toString() }
        val json = "{\"updated\":\"$now\",\"current\":5,\"available\":[" + available.joinToString(",") { "\"$it\"" } + "]}"
        send(exchange, 200, "application/json", json.toByteArray())
    }

    private fun tile(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".toByteArray())
        val parts = exchange.requestURI.path.removePrefix("/api/v1/tile/").split('/')
        val z = parts.getOrNull(0)?.toIntOrNull()
        val x = parts.getOrNull(1)?.toIntOrNull()
        val y = parts.getOrNull(2)?.toIntOrNull()
        val time = parts.getOrNull(3)?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (z == null || x == null || y == null || time == null) {
            return send(exchange, 400, "application/json", "{\"error\":\"Invalid date format\"}".toByteArray())
        }
        tiles.add("$z/$x/$y/$time")
        // The tile's center in degrees (Web Mercator), and the nearest place with weather.
        val n = 1 shl z
        val lon = (x + 0.5) / n * 360.0 - 180.0
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * (y + 0.5) / n))) - PI / 2)
        val rains = places.filter { weather.rainsAt(it.first, time) != null }
            .minByOrNull { (it.second - lat) * (it.second - lat) + (it.third - lon) * (it.third - lon) }
            ?.let { weather.rainsAt(it.first, time) } ?: false
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
        val argb = if (rains) 0xa03060ff.toInt() else 0
        for (py in 0 until 256) for (px in 0 until 256) image.setRGB(px, py, argb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        send(exchange, 200, "image/png", out.toByteArray())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
