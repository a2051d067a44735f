/*
 * Reads the file's bytes as a child task, then decodes only the bitmap's bounds to size a new
 * Texture. Bytes that give no width end the task with an error.
 */
package rs.lib.mp.pixi

import android.graphics.BitmapFactory
import file.BinaryFileLoader
import rs.core.RsError
import rs.core.task.CompositeTask

/**
 * Loads a bitmap file through BinaryFileLoader and makes a [texture] of it on the renderer.
 */
class MpBitmapTextureLoadTask(val renderer: MpRenderer, val path: String, val flags: Int) : CompositeTask() {
    var texture: Texture? = null
        private set

    override fun doInit() {
        val fileTask = BinaryFileLoader.instance.create(path)
        fileTask.onFinishCallback = FinishCallback {
            val data = fileTask.data ?: return@FinishCallback
            // Bounds-only decoding fills outWidth and outHeight without making pixels; a failed
            // decode leaves outWidth at -1, which the check below catches.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
            if (options.outWidth <= 0) {
                errorFinish(RsError("textureLoad", "Not a bitmap: $path"))
                return@FinishCallback
            }
            texture = Texture(renderer, options.outWidth, options.outHeight)
        }
        add(fileTask)
    }
}
