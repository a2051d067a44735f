package contentfile

/**
 * The name and mime type a content provider gives for a file.
 */
class ContentFileInfo(val name: String?, val mimeType: String?) {
    fun isLandscape(): Boolean = name?.endsWith(".yla", ignoreCase = true) == true

    fun isImage(): Boolean = mimeType?.startsWith("image/") == true
}
