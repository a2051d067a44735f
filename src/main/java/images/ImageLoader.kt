package images

import android.widget.ImageView

/**
 * Loads an image from a url into a view.
 */
interface ImageLoader {
    fun load(url: String, view: ImageView)
}
