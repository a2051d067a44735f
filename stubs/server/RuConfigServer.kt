// Stand-in for the app's ru_config server: GET /<file>.json (ru_config.json, ru_config_ru_home.json,
// ru_config_ru_locale.json, ru_config_ru_locale_ru_home.json) answers {"root_domain": ...} with the
// root domain that the file's line in a data file (ru_config.csv beside this file) gives; a file
// without a line gets 404. It shares the HttpServer and port of the other stand-ins.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File

class RuConfigServer(dataFile: File, val server: HttpServer = newLocalServer()) {
    private val domains: Map<String, String> = dataFile.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .associate { it.substringBefore(',') to it.substringAfter(',', "") }

    init {
        server.createContext("/ru_config") { exchange -> exchange.use { answer(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val domain = domains[exchange.requestURI.path.removePrefix("/")]
            ?: return sendJson(exchange, 404, "{\"error\":\"not found\"}")
        sendJson(exchange, 200, if (domain.isEmpty()) "{}" else "{\"root_domain\":\"$domain\"}")
    }
}
