// Stand-in for the app's comments server: a small HTTP server on localhost that answers from a data
// file of comments (comments.csv beside this file: landscape id, comment id, commenter id and name,
// creation date, text), read again on each request.
//   POST /api/comment/list with {"path": "/l/<id>", "sort", "page", "per_page"} -> {"success": true,
//       "comments": [{"commentHex", "commenterHex", "parentHex": "root", "markdown", "html",
//       "creationDate"}], "commenters": {<id>: {"commenterHex", "name"}}, "totalComments", "page"}:
//       the landscape's comments, newest first (oldest first for "oldest"), per_page a page (0: all).
// It may share one HttpServer (and its port) with the other stand-ins, as the app's server names
// all go to the one root domain (AppPrefs.setUserRootDomain("localhost:<port>")).
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File

class CommentsServer(private val dataFile: File, val server: HttpServer = newLocalServer()) {
    private class Comment(val landscapeId: String, val id: String, val commenterId: String, val commenter: String, val date: String, val text: String)

    init {
        server.createContext("/api/comment/list") { exchange -> exchange.use { list(it) } }
    }

    private fun read(): List<Comment> = dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split(',', limit = 6) }.map { Comment(it[0], it[1], it[2], it[3], it[4], it[5]) }

    /** The value of [key] in the request's flat JSON body. */
    private fun field(body: String, key: String): String? =
        Regex("\"$key\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").find(body)?.let { it.groupValues[2].ifEmpty { it.groupValues[3] } }

    private fun list(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val landscapeId = (field(body, "path") ?: "").removePrefix("/l/")
        val all = read().filter { it.landscapeId == landscapeId }.sortedBy { it.date }
            .let { if (field(body, "sort") == "oldest") it else it.reversed() }
        val page = field(body, "page")?.toInt() ?: 0
        val perPage = field(body, "per_page")?.toInt() ?: 0
        val shown = if (perPage > 0) all.drop(page * perPage).take(perPage) else all
        val comments = shown.joinToString(",", "[", "]") {
            "{\"commentHex\":\"${it.id}\",\"commenterHex\":\"${it.commenterId}\",\"parentHex\":\"root\"," +
                "\"markdown\":\"${it.text}\",\"html\":\"<p>${it.text}</p>\",\"creationDate\":\"${it.date}\"}"
        }
        val commenters = shown.distinctBy { it.commenterId }.joinToString(",", "{", "}") {
            "\"${it.commenterId}\":{\"commenterHex\":\"${it.commenterId}\",\"name\":\"${it.commenter}\"}"
        }
        sendJson(exchange, 200, "{\"success\":true,\"comments\":$comments,\"commenters\":$commenters,\"totalComments\":${all.size},\"page\":$page}")
    }
}
