package files

import java.io.File

object SystemUtils {
    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    @JvmStatic
    fun clearDirectory(path: String) {
        File(path).listFiles()?.forEach { it.deleteRecursively() }
    }
}
