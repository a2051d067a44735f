package photo

import landscape.LandscapeContent
import landscape.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape made of the user's photo (a picture landscape): its view shows the photo, cut by the
 * sky mask when there is one.
 */
class PhotoLandscapeContent : LandscapeContent() {
    val viewsController = ViewsController()

    val infoOrNull: LandscapeInfo?
        get() = info

    inner class ViewsController {
        val defaultView: LandscapeView?
            get() = if (isViewSet) view else null
    }
}
