package download

import app.core.AppContext
import java.io.File
import net.HttpTasks
import okhttp3.Request
import rs.core.RsError
import rs.core.file.FileHandle
import rs.core.task.ExecutableTask

/**
 * Downloads [url] into [file] off the calling thread; a file younger than [maxAgeMs] is kept
 * instead of being fetched again. [getResult] is the file once the task has succeeded.
 */
open class FileDownloadTask(val url: String, val file: File, private val maxAgeMs: Long = 0L) :
    ExecutableTask(AppContext.getExecutor()) {

    fun getResult(): FileHandle = FileHandle(file.path)

    override fun doRun() {
        if (maxAgeMs > 0 && file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMs) return
        val response = HttpTasks.prepare().newCall(Request.Builder().url(url).build()).execute()
        response.use {
            if (!it.isSuccessful) {
                errorFinish(RsError("download", "HTTP ${it.code}: $url"))
                return
            }
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".part")
            tmp.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
            if (!tmp.renameTo(file)) errorFinish(RsError("download", "Cannot write ${file.path}"))
        }
    }
}
