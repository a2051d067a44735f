// Stand-in for the app's weather servers: a small HTTP server on localhost that answers
// GET /weather?location=<id>&request=current|forecast with the weather of that location, worked
// out from the hour and the location's line in a data file (weather.csv beside this file).
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

class WeatherServer(dataFile: File, private val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)) {
    private class Climate(val mean: Double, val swing: Double, val clouds: String, val rainChance: Int)

    private val climates: Map<String, Climate> = dataFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(',') }
        .associate { it[0] to Climate(it[2].toDouble(), it[3].toDouble(), it[4], it[5].toInt()) }

    /** The weather requests answered so far, errors included. */
    val requestCount = AtomicInteger()

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/weather") { exchange -> exchange.use { answer(it) } }
    }

    fun start(): WeatherServer = apply { server.start() }

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val climate = climates[params["location"]]
            ?: return send(exchange, 404, "{\"error\":\"unknown location\"}")
        val now = Instant.now().truncatedTo(ChronoUnit.HOURS)
        val json = when (params["request"]) {
            "current" -> "{\"weather\":" + interval(climate, now, null) + ",\"expireAgeSec\":900}"
            "forecast" -> "{\"weather\":{\"intervals\":{\"interval\":[" +
                (0 until 8).joinToString(",") { i -> interval(climate, now.plus(3L * i, ChronoUnit.HOURS), now.plus(3L * i + 3, ChronoUnit.HOURS)) } +
                "]}},\"expireAgeSec\":3600}"
            else -> return send(exchange, 400, "{\"error\":\"unknown request\"}")
        }
        send(exchange, 200, json)
    }

    /**
     * The weather of the hour: warmest at 15:00 UTC, coldest at 03:00; it rains in the hours the
     * location's rain chance picks, under an overcast sky.
     */
    private fun interval(climate: Climate, start: Instant, finish: Instant?): String {
        val hour = start.atZone(ZoneOffset.UTC).hour
        val temperature = climate.mean + climate.swing / 2 * sin(2 * PI * (hour - 9) / 24)
        val rains = (hour * 37 + start.atZone(ZoneOffset.UTC).dayOfYear * 11) % 100 < climate.rainChance
        val clouds = if (rains) "overcast" else climate.clouds
        val precipitation = if (rains) "{\"mode\":\"rain\",\"intensity\":\"light\"}" else "{\"mode\":\"no\"}"
        val time = "\"start\":\"$start\"" + (if (finish != null) ",\"finish\":\"$finish\"" else "")
        return "{$time,\"temperature\":{\"value\":\"" + String.format(java.util.Locale.ROOT, "%.1f", temperature) + "\"}," +
            "\"sky\":{\"clouds\":{\"value\":\"$clouds\"},\"precipitation\":$precipitation}}"
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
