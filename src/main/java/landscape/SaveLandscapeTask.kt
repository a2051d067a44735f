/*
 * Saves a landscape's photo data on the background thread from AppContext. The constructor picks
 * the saver: mode 0 uses StorageLandscapeSaver when isSafAvailable and landscape storage is
 * initialized, otherwise a FileLandscapeSaver with mode 6 or 1, and any other mode goes to a
 * FileLandscapeSaver with that mode. doStart fills in a default horizon level, doRun saves, and
 * doFinish records the path after success.
 */
package landscape

import app.logging.Logger
import app.storage.StorageManager
import photo.LandscapeStore
import photo.PhotoData
import platform.AndroidPlatform
import rs.core.RsError
import rs.core.task.ExecutableTask
import rs.core.task.TaskEvent
import app.core.AppContext
import saver.FileLandscapeSaver
import saver.LandscapeSaver
import saver.StorageLandscapeSaver
import yo.lib.mp.model.storage.YoStorage

class SaveLandscapeTask(saveMode: Int, private val photoData: PhotoData, pathToSave: String?) : ExecutableTask(AppContext.getBackgroundThread()) {
    private val saver: LandscapeSaver
    private var savedPath: String? = null
    private val landscapeStore: LandscapeStore
    var flagged = false

    init {
        saver = when (saveMode) {
            0 -> {
                if (StorageManager.isSafAvailable()) {
                    if (YoStorage.landscapeStorage.isInitialized()) {
                        photoData.setUseStorage(true)
                        StorageLandscapeSaver(photoData, pathToSave)
                    } else {
                        FileLandscapeSaver(6, photoData, pathToSave)
                    }
                } else {
                    FileLandscapeSaver(1, photoData, pathToSave)
                }
            }

            else -> FileLandscapeSaver(saveMode, photoData, pathToSave)
        }

        // flagged is still false at this point; doRun passes it again, so a value set after
        // construction reaches the saver.
        saver.setFlagged(flagged)
        val context = AndroidPlatform.getInstance().getContext()
        landscapeStore = LandscapeStore(context)
    }

    override fun doStart() {
        // checkNotNull throws if the photo data has no landscapeInfo.
        val manifest = checkNotNull(photoData.landscapeInfo).manifest
        val view = manifest.defaultView
        if (!view.isHorizonLevelSet) {
            // A default view without a horizon level gets 500 before saving.
            view.horizonLevel = 500
        }
        super.doStart()
    }

    override fun doRun() {
        Logger.logDebug("SaveLandscapeTask", "doInBackground")
        val startTime = System.currentTimeMillis()
        saver.setFlagged(flagged)
        savedPath = saver.save()
        // errorFinish does not stop this method; the timing log below still runs.
        if (!saver.isSuccess) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }

        val time = System.currentTimeMillis() - startTime
        Logger.logDebug("SaveLandscapeTask", "doInBackground: finished in %d ms", time)
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        Logger.logDebug("SaveLandscapeTask", "onPostExecute: result=%s", savedPath)
        // A failed save leaves localPath unchanged, and external photo data never gets a local
        // path.
        if (!isSuccess) return
        if (!photoData.isExternal()) {
            photoData.landscapeInfo?.localPath = savedPath
        }
    }

    companion object
}
