package net

import app.core.AppContext
import app.locale.ErrorMessages
import okhttp3.Request
import rs.core.RsError
import rs.core.net.HttpError
import rs.core.task.ExecutableTask
import java.io.IOException

/**
 * Downloads the url's bytes off the calling thread: its [dataProcessor] gets them there, the
 * response's [contentType] and [headers] stay. A response outside 2xx or an I/O failure finishes
 * the task with an error.
 */
open class DownloadTask(val url: String) : ExecutableTask(AppContext.getExecutor()) {
    private var dataProcessor: DataProcessor? = null
    var contentType: String? = null
        private set
    var headers: Map<String, String>? = null
        private set
    var responseData: ByteArray? = null
        private set
    var startMs = 0L
        private set

    fun setDataProcessor(value: DataProcessor) {
        dataProcessor = value
    }

    protected open fun buildRequest(builder: Request.Builder): Request = builder.build()

    override fun doRun() {
        startMs = AppContext.now()
        try {
            HttpTasks.prepare().newCall(buildRequest(Request.Builder().url(url))).execute().use { response ->
                val bytes = response.body?.bytes()
                if (!response.isSuccessful) {
                    errorFinish(HttpError(response.code, ErrorMessages.getString("Network error"), "HTTP " + response.code + ", url=$url"))
                    return
                }
                // Header names are case-insensitive (HTTP).
                headers = response.headers.toMap().toSortedMap(String.CASE_INSENSITIVE_ORDER)
                contentType = response.header("Content-Type")
                responseData = bytes
                if (bytes != null) dataProcessor?.process(bytes)
            }
        } catch (e: IOException) {
            errorFinish(RsError("loadError", ErrorMessages.getString("Network error"), e.message))
        }
    }
}

/**
 * Turns a download's bytes into what its caller wants; runs off the main thread.
 */
abstract class DataProcessor {
    abstract fun process(data: ByteArray)
}
