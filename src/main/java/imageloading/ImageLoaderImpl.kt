package imageloading

import android.widget.ImageView
import com.squareup.picasso.Picasso
import images.ImageLoader

/**
 * Loads images through Picasso, which the host installs at start.
 */
class ImageLoaderImpl : ImageLoader {
    override fun load(url: String, view: ImageView) {
        Picasso.get().load(url).into(view)
    }
}
