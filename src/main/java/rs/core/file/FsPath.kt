package rs.core.file

import java.io.File

/**
 * A path on the device's file system.
 */
class FsPath(val path: String) {
    constructor(parent: String, child: String) : this(parent + Separator.get() + child)

    fun getAbsolutePath(): String = File(path).absolutePath

    fun exists(): Boolean = File(path).exists()

    /**
     * Makes the folder and its parents; false when it could not be made (or was there already).
     */
    fun mkdirs(): Boolean = File(path).mkdirs()

    object Separator {
        fun get(): String = File.separator
    }
}
