// Stand-in for the app's sky-mask (ML) service: a small HTTP server on localhost. POST /q_sky_mask
// takes the photo (multipart field "file") and answers the task's status; GET
// /q_sky_mask/<task>/<file> answers the status until the task's time has passed, then the mask,
// which it computes from the photo: its sky-coloured pixels (bluish and bright) are sky (0), the
// others land (255). A photo with no sky pixel fails with sky_not_found. /done forgets the task.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

class SkyMaskServer(private val server: HttpServer, private val processingMs: Long = 300) {
    private class Job(val fileId: String, val readyAt: Long, val mask: ByteArray?)

    private val jobs = ConcurrentHashMap<Long, Job>()
    private val nextId = AtomicLong(1)

    init {
        server.createContext("/q_sky_mask") { exchange -> exchange.use { answer(it) } }
    }

    private fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
        if (exchange.requestMethod == "POST" && parts.size == 1) return upload(exchange)
        val taskId = parts.getOrNull(1)?.toLongOrNull()
        val job = taskId?.let { jobs[it] }
        if (job == null || job.fileId != parts.getOrNull(2)) return send(exchange, 404, "application/json", "{\"error\":\"unknown task\"}".toByteArray())
        if (parts.getOrNull(3) == "done") {
            jobs.remove(taskId)
            return send(exchange, 200, "application/json", "{}".toByteArray())
        }
        if (job.mask == null || System.currentTimeMillis() < job.readyAt) return status(exchange, taskId, job)
        send(exchange, 200, "image/png", job.mask)
    }

    private fun upload(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        val photo = if (boundary.isNullOrEmpty()) null else filePart(exchange.requestBody.readBytes(), boundary)
        val image = photo?.let { ImageIO.read(ByteArrayInputStream(it)) }
            ?: return send(exchange, 400, "application/json", "{\"error\":\"no photo\"}".toByteArray())
        val taskId = nextId.getAndIncrement()
        val job = Job("f$taskId", System.currentTimeMillis() + processingMs, skyMask(image))
        jobs[taskId] = job
        exchange.responseHeaders.add("X-Task-ID", taskId.toString())
        exchange.responseHeaders.add("X-File-ID", job.fileId)
        status(exchange, taskId, job)
    }

    private fun status(exchange: HttpExchange, taskId: Long, job: Job) {
        val left = maxOf(0, job.readyAt - System.currentTimeMillis())
        val state = if (job.mask == null) "\"status\":\"failed\",\"error_code\":\"sky_not_found\"" else "\"status\":\"queued\""
        val json = "{\"file_id\":\"${job.fileId}\",\"task_id\":$taskId,\"estimated_processing_time_in_milliseconds\":$left,$state}"
        send(exchange, 200, "application/json", json.toByteArray())
    }

    /** The mask, a grey PNG of the photo's size; null when no pixel is sky. */
    private fun skyMask(photo: BufferedImage): ByteArray? {
        val mask = BufferedImage(photo.width, photo.height, BufferedImage.TYPE_BYTE_GRAY)
        var skyCount = 0
        for (y in 0 until photo.height) for (x in 0 until photo.width) {
            val rgb = photo.getRGB(x, y)
            val r = rgb shr 16 and 0xff
            val g = rgb shr 8 and 0xff
            val b = rgb and 0xff
            val sky = b > 120 && b > r + 20 && b >= g
            if (sky) skyCount++
            mask.raster.setSample(x, y, 0, if (sky) 0 else 255)
        }
        if (skyCount == 0) return null
        return ByteArrayOutputStream().also { ImageIO.write(mask, "png", it) }.toByteArray()
    }

    /** The bytes of the multipart form's "file" field. */
    private fun filePart(body: ByteArray, boundary: String): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) continue
            return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
