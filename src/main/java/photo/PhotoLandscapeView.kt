package photo

import image.MaskImage
import landscape.LandscapeView
import rs.core.task.Task2

/**
 * The view of a photo landscape: the photo (loaded by [photoLoadTask], null once loaded) and its
 * sky [mask].
 */
class PhotoLandscapeView(landscape: PhotoLandscapeContent) : LandscapeView(landscape) {
    var mask: MaskImage? = null
    var photoLoadTask: Task2? = null
}
