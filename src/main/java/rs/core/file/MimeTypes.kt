package rs.core.file

import android.net.Uri

object MimeTypes {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    @JvmStatic
    fun isImage(mimeType: String?): Boolean = mimeType != null && mimeType.startsWith("image/")

    /**
     * An uri whose file name ends in an image extension.
     */
    @JvmStatic
    fun isImageUri(uri: Uri): Boolean {
        val name = uri.lastPathSegment ?: return false
        return name.substringAfterLast('.', "").lowercase() in imageExtensions
    }
}
