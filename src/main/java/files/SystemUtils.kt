package files

import rs.core.file.AppDirs
import java.io.File

object SystemUtils {
    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    @JvmStatic
    fun clearDirectory(path: String) {
        File(path).listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * The app's data folder.
     */
    @JvmStatic
    fun getDataDir(): String = AppDirs.getRootPath()
}
