package yo.lib.mp.model.landscape

import landscape.SaveLandscapeTask
import photo.PhotoData
import rs.core.task.CompositeTask

/**
 * Saves a user landscape of [repository] (SaveLandscapeTask: to the folder the user picked through
 * storage access, else to its own folder): its manifest (a new landscape's info is made, a picture
 * one), the photo and the sky mask when set, and, when asked, a ".nomedia" file that keeps the
 * gallery out of the folder.
 */
class SaveLandscapeToFolderTask(private val repository: LandscapeDiskRepository, val landscapeId: String) : CompositeTask() {
    private var includeNomediaFile = false
    private var photoJpg: ByteArray? = null
    private var maskPng: ByteArray? = null

    init {
        name = landscapeId
    }

    fun setIncludeNomediaFile(value: Boolean) {
        includeNomediaFile = value
    }

    fun setPhotoJpg(value: ByteArray?) {
        photoJpg = value
    }

    fun setMaskPng(value: ByteArray?) {
        maskPng = value
    }

    override fun doInit() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also {
            it.setManifest(LandscapeManifest(type = "picture"))
            LandscapeInfoCollection.put(it)
        }
        val photoData = PhotoData(info)
        photoData.photoJpg = photoJpg
        photoData.maskPng = maskPng
        photoData.includeNomediaFile = includeNomediaFile
        add(SaveLandscapeTask(0, photoData, repository.getLandscapeDir(landscapeId)))
    }
}
