package yo.lib.mp.model.landscape.saf

import rs.core.task.Task2
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import java.io.File

/**
 * The user's landscapes kept in the folder picked through the Storage Access Framework
 * ([treePath], null until one is picked: then no new landscape can be made here).
 */
class LandscapeSafRepository : LandscapeDiskRepository {
    var treePath: String? = null

    override fun acquireNewId(): LandscapeDiskRepository.AcquireIdTask = object : LandscapeDiskRepository.AcquireIdTask() {
        override fun doStart() {
            val tree = treePath
            val dir = if (tree == null) null else File(tree, "p" + System.currentTimeMillis())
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
