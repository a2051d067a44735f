package saver

import app.logging.Logger
import photo.PhotoData
import yo.lib.mp.model.Disk
import java.io.File
import java.io.IOException

/**
 * Saves a photo landscape into a folder: [pathToSave], else a new one named by its id in the Disk
 * storage [storageId] (its authored landscapes).
 */
class FileLandscapeSaver(private val storageId: Int, photoData: PhotoData, private val pathToSave: String?) : LandscapeSaver(photoData) {
    override fun save(): String? {
        val dir = File(pathToSave ?: (Disk.getStorageDirPath(storageId) + "/" + File(checkNotNull(photoData.landscapeInfo).id).name))
        try {
            dir.mkdirs()
            writeFiles { name, bytes -> File(dir, name).writeBytes(bytes) }
            if (photoData.includeNomediaFile) File(dir, ".nomedia").createNewFile()
        } catch (e: IOException) {
            Logger.logWarning("FileLandscapeSaver", "save error, dir=$dir, " + e.message)
            return null
        }
        isSuccess = true
        return dir.path
    }
}
