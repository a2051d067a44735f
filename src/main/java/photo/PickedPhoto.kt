package photo

import image.ImageFile

/**
 * A photo the user picked for a new landscape.
 */
class PickedPhoto(data: ByteArray) : ImageFile(data) {
    enum class Format {
        JPEG
    }
}
