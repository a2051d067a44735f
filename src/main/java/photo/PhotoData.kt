package photo

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * What a photo landscape is saved from: its info (manifest), the photo and the sky mask.
 */
class PhotoData(var landscapeInfo: LandscapeInfo?) {
    var photoJpg: ByteArray? = null
    var maskPng: ByteArray? = null

    /** A ".nomedia" file keeps the gallery out of the landscape's folder. */
    var includeNomediaFile = false

    /** Saved to the folder the user picked (Storage Access Framework). */
    var isUseStorage = false
        private set

    fun setUseStorage(value: Boolean) {
        isUseStorage = value
    }

    /**
     * The landscape is a file opened from another app (a content url): its path stays its own.
     */
    fun isExternal(): Boolean = LandscapeInfo.isContentUrl(landscapeInfo?.id)
}
