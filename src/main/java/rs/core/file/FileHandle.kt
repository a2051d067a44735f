package rs.core.file

import java.io.File

/**
 * A file of the app's file system by its [path].
 */
class FileHandle(private val path: String) {
    fun getPath(): String = path

    fun exists(): Boolean = File(path).exists()
}
