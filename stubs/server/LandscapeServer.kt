// Stand-in for the app's landscape server: a small HTTP server on localhost that answers from a
// data file of showcase landscapes (landscapes.csv beside this file: group, id, name, version), read
// again on each request so that a changed file is a new showcase.
//   GET /l/api/showcase -> {"version", "groups": [{"name", "premium": false, "landscapes":
//       [{"id", "name", "version"}]}]}; the version is worked out from the file's lines.
//   GET /l/api/showcase?version_only=true -> {"version"}.
//   GET /l/<id>/landscape.yla -> a zip of the landscape's manifest (manifest.json, with its name)
//       and its photo (photo.jpg, the placeholder image given); 404 for an id the file lacks.
//   GET /l/<id>/thumbnail.jpg -> the placeholder image; 404 for an id the file lacks.
// It may share one HttpServer (and its port) with the other stand-ins, as the app's server names
// all go to the one root domain (AppPrefs.setUserRootDomain("localhost:<port>")).
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LandscapeServer(private val dataFile: File, private val photoFile: File, val server: HttpServer = newLocalServer()) {
    private class Landscape(val group: String, val id: String, val name: String, val version: Int)

    init {
        server.createContext("/l/") { exchange -> exchange.use { answer(it) } }
    }

    fun start(): LandscapeServer = apply { server.start() }

    private fun read(): List<Landscape> = dataFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(',') }
        .map { Landscape(it[0], it[1], it[2], it[3].trim().toInt()) }

    private fun answer(exchange: HttpExchange) {
        val landscapes = read()
        val version = Integer.toHexString(landscapes.joinToString("\n") { "${it.group},${it.id},${it.name},${it.version}" }.hashCode())
        val path = exchange.requestURI.path.removePrefix("/l/").split('/')
        if (path == listOf("api", "showcase")) {
            if (queryParams(exchange)["version_only"] == "true") return sendJson(exchange, 200, "{\"version\":\"$version\"}")
            val groups = landscapes.groupBy { it.group }.entries.joinToString(",") { (group, items) ->
                "{\"name\":\"$group\",\"premium\":false,\"landscapes\":[" + items.joinToString(",") {
                    "{\"id\":\"${it.id}\",\"name\":\"${it.name}\",\"version\":${it.version}}"
                } + "]}"
            }
            return sendJson(exchange, 200, "{\"version\":\"$version\",\"groups\":[$groups]}")
        }
        val landscape = landscapes.firstOrNull { it.id == path[0] }
            ?: return sendJson(exchange, 404, "{\"error\":\"unknown landscape\"}")
        when (path.getOrNull(1)) {
            "landscape.yla" -> send(exchange, "application/zip", zip(landscape))
            "thumbnail.jpg" -> send(exchange, "image/jpeg", photoFile.readBytes())
            else -> sendJson(exchange, 404, "{\"error\":\"no such file\"}")
        }
    }

    private fun zip(landscape: Landscape): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write("{\"name\":\"${landscape.name}\",\"type\":\"picture\",\"version\":${landscape.version}}".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write(photoFile.readBytes())
        }
        return bytes.toByteArray()
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
