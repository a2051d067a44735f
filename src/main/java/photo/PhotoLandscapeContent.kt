package photo

import android.graphics.BitmapFactory
import app.json.JsonHelper
import kotlinx.serialization.json.jsonObject
import landscape.LandscapeContent
import landscape.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * A landscape made of the user's photo (a picture landscape): its view shows the photo, cut by the
 * sky mask when there is one. Its files are where they were saved (its info's localPath), else its
 * id's (LandscapeFiles).
 */
class PhotoLandscapeContent : LandscapeContent() {
    val viewsController = ViewsController()

    val infoOrNull: LandscapeInfo?
        get() = info

    inner class ViewsController {
        val defaultView: LandscapeView?
            get() = if (isViewSet) view else null
    }

    /**
     * Reads the manifest when the info has none yet, and the photo's size.
     */
    override fun doInit() {
        val info = checkNotNull(info)
        if (!info.hasManifest) {
            LandscapeFiles.read(info.id, LandscapeFiles.MANIFEST)?.let {
                info.setManifest(LandscapeManifest().apply { readJson(JsonHelper.parse(it.decodeToString()).jsonObject) })
            }
        }
        val view = PhotoLandscapeView(this)
        val photo = LandscapeFiles.read(info.localPath ?: info.id, LandscapeFiles.PHOTO)
        if (photo != null) {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(photo, 0, photo.size, bounds)
            view.contentWidth = bounds.outWidth.toFloat()
            view.contentHeight = bounds.outHeight.toFloat()
        }
        setView(view)
    }
}
