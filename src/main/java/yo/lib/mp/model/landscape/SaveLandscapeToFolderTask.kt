package yo.lib.mp.model.landscape

import app.core.AppContext
import rs.core.RsError
import rs.core.task.ExecutableTask
import java.io.File
import java.io.IOException

/**
 * Writes a user landscape's files into its folder of [repository]: the photo ("photo.jpg") and,
 * when asked, a ".nomedia" file that keeps the gallery out of the folder.
 */
class SaveLandscapeToFolderTask(private val repository: LandscapeDiskRepository, val landscapeId: String) :
    ExecutableTask(AppContext.getExecutor()) {
    private var includeNomediaFile = false
    private var photoJpg: ByteArray? = null

    init {
        name = landscapeId
    }

    fun setIncludeNomediaFile(value: Boolean) {
        includeNomediaFile = value
    }

    fun setPhotoJpg(value: ByteArray?) {
        photoJpg = value
    }

    override fun doRun() {
        try {
            val dir = File(repository.getLandscapeDir(landscapeId))
            dir.mkdirs()
            photoJpg?.let { File(dir, "photo.jpg").writeBytes(it) }
            if (includeNomediaFile) File(dir, ".nomedia").createNewFile()
        } catch (e: IOException) {
            errorFinish(RsError("landscapeSaveError", "Landscape save error", "landscapeId=$landscapeId, " + e.message))
        }
    }
}
