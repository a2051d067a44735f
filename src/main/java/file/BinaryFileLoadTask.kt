/*
 * Loads a whole file, or one zip entry, into memory on the app's executor, and open resolves asset
 * paths in both cases. Any IOException, including a missing zip entry, ends the task through
 * errorFinish and leaves data null.
 */
package file

import app.core.AppContext
import rs.core.RsError
import rs.core.task.ExecutableTask
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads a file's bytes into [data] on the app's executor. "assets://a/b" names an asset; an entry
 * inside a zip is addressed as "archive.zip:entry".
 */
class BinaryFileLoadTask(val path: String) : ExecutableTask(AppContext.getExecutor()) {
    var data: ByteArray? = null
        private set

    override fun doRun() {
        try {
            // Only the first ".zip:" splits the path: "x/a.zip:b/c.bin" gives the archive
            // "x/a.zip" (zipAt + 4) and the entry "b/c.bin" (zipAt + 5).
            val zipAt = path.indexOf(".zip:")
            data = if (zipAt == -1) {
                open(path).use { it.readBytes() }
            } else {
                val entry = path.substring(zipAt + 5)
                ZipInputStream(open(path.substring(0, zipAt + 4))).use { zip ->
                    generateSequence { zip.nextEntry }.firstOrNull { it.name == entry }
                        ?: throw java.io.FileNotFoundException(path)
                    // The scan stops with the stream at the matched entry, so only that entry's
                    // bytes are read.
                    zip.readBytes()
                }
            }
        } catch (e: java.io.IOException) {
            errorFinish(RsError("fileReadError", "File read error", "path=$path, " + e.message))
        }
    }

    private fun open(path: String): InputStream =
        if (path.startsWith(ASSETS)) AppContext.getContext().assets.open(path.substring(ASSETS.length))
        else File(path).inputStream()

    companion object {
        const val ASSETS = "assets://"
    }
}
