/*
 * Checks JsonDownloadTask against a small local HTTP server, and JsonDiskLoadTask against a
 * temporary file. Before each test the server starts on a free loopback port and answers three
 * known paths with fixed JSON bodies. download() builds a task whose onParsed hook copies the
 * parsed "name" into parsedName, starts it, and runs the main loop until it finishes. Each
 * returned task therefore already holds its result or error. The tests cover a good body, two
 * server error shapes, an HTTP failure, and a file read where a missing file still succeeds with
 * no JSON.
 */
package app.json

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.runMainUntil
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class JsonTasksTest {
    private lateinit var server: HttpServer
    /**
     * Bodies are keyed by request path. In the third, ${'$'}t writes a literal "$t" key, and its
     * value comes back as the error details (asserted for /error).
     */
    private val bodies = mapOf(
        "/ok" to """{"name":"village"}""",
        "/failure" to """{"result":"failure"}""",
        "/error" to """{"error":{"${'$'}t":"Bad request"}}"""
    )

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port. download() reads the chosen port back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One context on "/" handles every path. A path not in bodies gets status 404 and the body
        // "missing".
        server.createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path]
            val bytes = (body ?: "missing").toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            // Closing the response stream ends the exchange, so the client sees the end of the
            // body.
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Set by each download's onParsed. A missing object or a missing "name" leaves it null.
     */
    private var parsedName: String? = null

    private fun download(path: String): JsonDownloadTask {
        val task = object : JsonDownloadTask("http://127.0.0.1:" + server.address.port + path) {
            override fun onParsed() {
                parsedName = getJsonObject()?.get("name")?.jsonPrimitive?.content
            }
        }
        task.start()
        // The task finishes on the main loop, so the loop is run until isFinished before the task
        // is returned.
        runMainUntil { task.isFinished }
        return task
    }

    @Test
    fun downloadsJsonAndTurnsServerErrorShapesIntoErrors() {
        val ok = download("/ok")
        assertTrue(ok.isSuccess)
        assertEquals("village", parsedName)

        val failure = download("/failure")
        // A 200 reply whose body says "result":"failure" still counts as an error: errorId is
        // "error" and details hold the raw body.
        assertEquals("error", failure.error?.errorId)
        assertEquals("""{"result":"failure"}""", failure.error?.details)

        val error = download("/error")
        assertEquals("Bad request", error.error?.details)

        // A 404 reply gives errorId "loadError" and isSuccess false.
        val missing = download("/missing")
        assertFalse(missing.isSuccess)
        assertEquals("loadError", missing.error?.errorId)
    }

    @Test
    fun readsJsonFromDiskAndTreatsMissingFileAsNoJson() {
        val file = File.createTempFile("options", ".json")
        file.writeText("""{"name":"village"}""")
        val task = JsonDiskLoadTask(file.path)
        task.start()
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
        assertEquals("village", task.changeEvent.value?.get("name")?.jsonPrimitive?.content)

        // After the file is deleted, a second load still reports success, and its changeEvent
        // value is null.
        file.delete()
        val missing = JsonDiskLoadTask(file.path)
        missing.start()
        runMainUntil { missing.isFinished }
        assertTrue(missing.isSuccess)
        assertNull(missing.changeEvent.value)
    }
}
