package image

/**
 * An image file's bytes (a JPEG photo or a PNG mask).
 */
open class ImageFile(private val data: ByteArray) {
    fun bytes(): ByteArray = data
}
