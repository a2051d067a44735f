// Stand-in for the app's weather servers: a small HTTP server on localhost that answers
// GET /weather?location=<id>&request=current|forecast with the weather of that location, worked
// out from the hour and the location's line in a data file (weather.csv beside this file); the
// current weather carries the alerts that line names.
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
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class WeatherServer(dataFile: File, private val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)) {
    private class Climate(val name: String, val mean: Double, val swing: Double, val clouds: String, val rainChance: Int, val alerts: List<String>)

    private val climates: Map<String, Climate> = dataFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(',') }
        .associate { it[0] to Climate(it[1], it[2].toDouble(), it[3].toDouble(), it[4], it[5].toInt(), it.getOrNull(6)?.split(' ')?.filter { a -> a.isNotBlank() }.orEmpty()) }

    /** The weather requests answered so far, errors included. */
    val requestCount = AtomicInteger()

    /** The parameters of each request answered so far. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()

    /** The weather stations (stations.csv beside the data file): id, name, type, provider, lat, lon. */
    private val stations: List<List<String>> = File(dataFile.parentFile, "stations.csv").takeIf { it.isFile }?.readLines().orEmpty()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(',') }

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/weather") { exchange -> exchange.use { answer(it) } }
        server.createContext("/weather_report") { exchange ->
            exchange.use {
                reports.add(String(it.requestBody.readBytes()))
                send(it, 200, "{\"result\":\"ok\"}")
            }
        }
    }

    fun start(): WeatherServer = apply { server.start() }

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        requests.add(params)
        if (params["request"] == "station_list") return send(exchange, 200, stationList(params))
        val climate = climates[params["location"]]
            ?: return send(exchange, 404, "{\"error\":\"unknown location\"}")
        val now = Instant.now().truncatedTo(ChronoUnit.HOURS)
        val json = when (params["request"]) {
            "current" -> "{\"weather\":" + interval(climate, now, null).dropLast(1) + alerts(params["location"]!!, climate, now) + "},\"expireAgeSec\":900}"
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
        val rains = rains(climate, start)
        val clouds = if (rains) "overcast" else climate.clouds
        val precipitation = if (rains) "{\"mode\":\"rain\",\"intensity\":\"light\"}" else "{\"mode\":\"no\"}"
        val time = "\"start\":\"$start\"" + (if (finish != null) ",\"finish\":\"$finish\"" else "")
        return "{$time,\"temperature\":{\"value\":\"" + String.format(java.util.Locale.ROOT, "%.1f", temperature) + "\"}," +
            "\"sky\":{\"clouds\":{\"value\":\"$clouds\"},\"precipitation\":$precipitation}}"
    }

    /**
     * The alerts of the location's line ("icon/severity" each), active from the hour for twelve
     * hours; none for a line that names none.
     */
    private fun alerts(locationId: String, climate: Climate, now: Instant): String {
        if (climate.alerts.isEmpty()) return ""
        val ends = now.plus(12, ChronoUnit.HOURS)
        return ",\"alerts\":{\"area\":{\"name\":\"${climate.name}\"},\"provider\":{\"id\":\"alerts\",\"name\":\"Weather alerts\"}," +
            "\"alerts\":[" + climate.alerts.joinToString(",") { a ->
                val (icon, severity) = a.split('/')
                val title = icon.replaceFirstChar { it.uppercase() }
                "{\"id\":\"$locationId/$icon\",\"title\":\"$title\",\"summary\":\"$title ($severity) at ${climate.name}\"," +
                    "\"severity\":\"$severity\",\"icon\":\"$icon\",\"onset\":\"$now\",\"ends\":\"$ends\",\"expires\":\"$ends\"}"
            } + "]}"
    }

    /**
     * The stations within 50 km of the request's point, nearest first, with their distance (km).
     */
    private fun stationList(params: Map<String, String>): String {
        val lat = params["lat"]?.toDoubleOrNull() ?: return "{\"station\":[]}"
        val lon = params["lon"]?.toDoubleOrNull() ?: return "{\"station\":[]}"
        val near = stations.map { it to distanceKm(lat, lon, it[4].toDouble(), it[5].toDouble()) }
            .filter { it.second <= 50 }.sortedBy { it.second }
        return "{\"station\":[" + near.joinToString(",") { (s, d) ->
            "{\"id\":\"${s[0]}\",\"name\":\"${s[1]}\",\"type\":\"${s[2]}\",\"provider\":\"${s[3]}\"," +
                "\"latitude\":\"${s[4]}\",\"longitude\":\"${s[5]}\",\"distance\":\"" + String.format(java.util.Locale.ROOT, "%.1f", d) + "\"}"
        } + "]}"
    }

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * asin(minOf(1.0, sqrt(a)))
    }

    private fun rains(climate: Climate, time: Instant): Boolean {
        val start = time.atZone(ZoneOffset.UTC)
        return (start.hour * 37 + start.dayOfYear * 11) % 100 < climate.rainChance
    }

    /** Whether it rains at the location in the hour of [time]; null for a location with no line. */
    fun rainsAt(locationId: String, time: Instant): Boolean? = climates[locationId]?.let { rains(it, time) }

    /** The users' weather reports (`POST /weather_report`, a JSON object each), kept as sent. */
    val reports = java.util.concurrent.CopyOnWriteArrayList<String>()

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
