package yo.lib.mp.model.landscape

import rs.core.task.Task2
import yo.lib.mp.model.Disk
import java.io.File

/**
 * The user's landscapes kept as files in the app's own folder.
 */
open class LandscapeFileRepository : LandscapeDiskRepository {
    /** The folder the author's landscapes are made in (Disk) and listed from ("My landscapes"); null when there is none. */
    open val root: String?
        get() = Disk.getStorageDirPath(Disk.STORAGE_AUTHORED_LANDSCAPES_FILES)

    /**
     * The new landscape's folder is in the app's authored landscapes (Disk).
     */
    override fun acquireNewId(): AcquireNewLandscapeIdTask = AcquireNewFileLandscapeIdTask()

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
