package migration

import app.core.AppContext
import rs.core.task.Task2
import java.io.File

/**
 * Moves landscapes saved by older versions (the "landscapes" folder in the app's external files)
 * into the app's own landscape folder, once the app works with scoped storage.
 */
class StorageMigrationTask : Task2() {
    override fun doStart() {
        val legacy = legacyDir()
        if (legacy != null) {
            val target = File(AppContext.getContext().filesDir, "landscapes")
            target.mkdirs()
            legacy.listFiles()?.forEach { file ->
                if (file.copyRecursively(File(target, file.name), overwrite = true)) file.deleteRecursively()
            }
        }
        done()
    }

    companion object {
        private fun legacyDir(): File? {
            val dir = AppContext.getContext().getExternalFilesDir("landscapes") ?: return null
            return if (dir.listFiles()?.isNotEmpty() == true) dir else null
        }

        @JvmStatic
        fun isRequired(): Boolean = legacyDir() != null
    }
}
