package water

import app.core.AppContext
import download.FileDownloadTask
import java.io.File
import rs.core.file.FileHandle
import rs.core.task.ExecutableTask
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

/**
 * The water's animation data (the app data file water/anim, downloaded once a week), read by a
 * [LoadTask] for a landscape [context]. A [isManaged] resource is disposed with the layer that
 * shows it.
 */
class WaterResource(val context: LandscapeContext, task: LoadTask) {
    val data: ByteArray = task.getData()
    var isManaged = false
        private set

    fun setManaged(value: Boolean) {
        isManaged = value
    }

    /** Reads the water file [file] off the calling thread. */
    class LoadTask(val context: LandscapeContext, val file: FileHandle) : ExecutableTask(AppContext.getExecutor()) {
        private var data = ByteArray(0)

        fun getData(): ByteArray = data

        override fun doRun() {
            data = File(file.getPath()).readBytes()
        }
    }

    companion object {
        private const val MAX_AGE_MS = 604800000L

        fun createDownloadTask(): FileDownloadTask =
            AppdataFileDownloadTask(AppdataServer.WATER_DIR_NAME + "/" + AppdataServer.WATER_ANIMATION_NAME, MAX_AGE_MS)

        fun createLoadTask(context: LandscapeContext, file: FileHandle): LoadTask = LoadTask(context, file)
    }
}
