package yo.lib.mp.model.landscape

import rs.core.file.AppDirs
import rs.core.task.Task2
import java.io.File
import java.util.UUID

/**
 * The user's landscapes kept as files in the app's own folder ("landscapes/<name>").
 */
open class LandscapeFileRepository : LandscapeDiskRepository {
    /** The folder new landscapes go in; null when there is none (then none can be made). */
    open val root: String?
        get() = AppDirs.getRootPath() + "/landscapes"

    override fun acquireNewId(): LandscapeDiskRepository.AcquireIdTask = object : LandscapeDiskRepository.AcquireIdTask() {
        override fun doStart() {
            val dir = root?.let { File(it, "p" + UUID.randomUUID().toString().replace("-", "")) }
            setId(if (dir != null && dir.mkdirs()) "file://" + dir.path else null)
            done()
        }
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        val task = object : Task2() {
            override fun doStart() {
                File(getLandscapeDir(landscapeId)).deleteRecursively()
                done()
            }
        }
        task.name = landscapeId
        return task
    }

    override fun getLandscapeDir(landscapeId: String): String = landscapeId.removePrefix("file://")
}
