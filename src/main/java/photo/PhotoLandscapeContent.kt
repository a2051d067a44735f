package photo

import android.graphics.BitmapFactory
import android.graphics.Color
import app.json.JsonHelper
import image.MaskImage
import kotlinx.serialization.json.jsonObject
import landscape.LandscapeContent
import landscape.LandscapeView
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Sprite
import store.LandscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.File

/**
 * A landscape made of the user's photo (a picture landscape): its view shows the photo, cut by the
 * sky mask when there is one (its mask.png, read with the photo). A landscape of the landscape
 * server is downloaded to its folder
 * ([dirPath]) first and its photo shown; one of the device has its files where they were saved (its
 * info's localPath), else its id's (LandscapeFiles).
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

    /**
     * Reads the manifest when the info has none yet, and the photo's size.
     */
    override fun doInit() {
        val info = checkNotNull(info)
        if (LandscapeInfo.isRemote(info.id)) {
            setView(PhotoLandscapeView(this))
            return
        }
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
        view.mask = readMask(LandscapeFiles.read(info.localPath ?: info.id, LandscapeFiles.MASK))
        setView(view)
    }

    /** The sky mask file [png] as a [MaskImage]: its grey level a pixel (0xFF where the land is). */
    private fun readMask(png: ByteArray?): MaskImage? {
        val bitmap = png?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return null
        val colors = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return MaskImage(bitmap.width, bitmap.height, ByteArray(colors.size) { Color.red(colors[it]).toByte() })
    }

    override fun onLoadTasks(parent: CompositeTask) {
        val info = checkNotNull(info)
        // A landscape file (content:// or a .yla) is read in doInit; a folder's photo is shown.
        if (!LandscapeInfo.isRemote(info.id) && !java.io.File(dirPath).isDirectory) return
        val filesTask = PhotoLandscapeFilesTask(info, dirPath)
        filesTask.onFinishCallbackFun = {
            if (filesTask.isSuccess) {
                filesTask.manifest?.let { manifest -> if (manifest.name != null) info.manifest = manifest }
                info.isReloadPending = false
                // A downloaded landscape's mask is in its folder now.
                File(dirPath, LandscapeFiles.MASK).takeIf { it.isFile }?.let { (view as PhotoLandscapeView).mask = readMask(it.readBytes()) }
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
