package photo

import landscape.LandscapeContent
import landscape.LandscapeView
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Sprite
import store.LandscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape made of the user's photo (a picture landscape): its view shows the photo, cut by the
 * sky mask when there is one. Its files come from its folder ([dirPath]), downloaded first for a
 * landscape of the landscape server.
 */
class PhotoLandscapeContent : LandscapeContent() {
    val viewsController = ViewsController()

    val infoOrNull: LandscapeInfo?
        get() = info

    /** The photo, once loaded. */
    var photo: Sprite? = null
        private set

    inner class ViewsController {
        val defaultView: LandscapeView?
            get() = if (isViewSet) view else null
    }

    override fun doInit() {
        setView(LandscapeView(this))
    }

    override fun onLoadTasks(parent: CompositeTask) {
        val info = checkNotNull(info)
        val filesTask = PhotoLandscapeFilesTask(info, dirPath)
        filesTask.onFinishCallbackFun = {
            if (filesTask.isSuccess) {
                filesTask.manifest?.let { manifest -> if (manifest.name != null) info.manifest = manifest }
                info.isReloadPending = false
                val textureTask = MpBitmapTextureLoadTask(renderer, dirPath + "/" + LandscapeStorage.PHOTO_FILE, 0)
                textureTask.onFinishCallbackFun = { showPhoto(textureTask) }
                parent.add(textureTask)
            }
        }
        parent.add(filesTask)
    }

    private fun showPhoto(task: MpBitmapTextureLoadTask) {
        val texture = task.texture ?: return
        if (isDisposed) return
        val sprite = Sprite(texture)
        photo = sprite
        view.contentWidth = texture.width.toFloat()
        view.contentHeight = texture.height.toFloat()
        view.addChild(sprite)
    }
}
