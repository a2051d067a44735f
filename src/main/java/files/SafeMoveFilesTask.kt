package files

import app.core.AppContext
import rs.core.task.ExecutableTask
import java.io.File

/**
 * Moves files (paths relative to srcDir) to the same paths under dstDir off the main thread: each
 * is copied first and deleted only once every copy succeeded.
 */
class SafeMoveFilesTask(val srcDir: File, val dstDir: File, private val paths: Array<String>) : ExecutableTask(AppContext.getExecutor()) {
    var isCopyOk = false
        private set
    private val copied = ArrayList<String>()

    val copiedFiles: Array<String>
        get() = copied.toTypedArray()

    override fun doRun() {
        for (path in paths) {
            val src = File(srcDir, path)
            if (!src.exists()) continue
            if (!src.copyRecursively(File(dstDir, path), overwrite = true)) return
            copied.add(path)
        }
        isCopyOk = true
        for (path in copied) File(srcDir, path).deleteRecursively()
    }
}
