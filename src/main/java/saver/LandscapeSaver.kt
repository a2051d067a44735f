package saver

import photo.LandscapeFiles
import photo.PhotoData

/**
 * Saves a photo landscape's files (manifest, photo, mask); save() answers where they went, and
 * [isSuccess] whether it worked.
 */
abstract class LandscapeSaver(protected val photoData: PhotoData) {
    var isSuccess = false
        protected set
    private var flagged = false

    fun setFlagged(value: Boolean) {
        flagged = value
    }

    abstract fun save(): String?

    /**
     * Hands [write] each file of the landscape, by its name in the landscape's folder or .yla.
     */
    protected fun writeFiles(write: (String, ByteArray) -> Unit) {
        val info = checkNotNull(photoData.landscapeInfo)
        write(LandscapeFiles.MANIFEST, info.manifest.writeJson().toString().encodeToByteArray())
        photoData.photoJpg?.let { write(LandscapeFiles.PHOTO, it) }
        photoData.maskPng?.let { write(LandscapeFiles.MASK, it) }
    }
}
