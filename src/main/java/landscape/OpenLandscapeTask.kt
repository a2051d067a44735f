/*
 * Opens a landscape given by a URI and reports progress through loadState. The URI string is the
 * key of a LandscapeInfo that is looked up or newly registered. When the info has no manifest, a
 * disk-load child task is added, and its finish handler stores any loaded manifest and then
 * updates loadState. Otherwise loadState is updated at once.
 */
package landscape

import android.net.Uri
import app.logging.Logger
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import state.OpenLandscapeState
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask

class OpenLandscapeTask(private val uri: Uri) : CompositeTask() {
    val loadState = OpenLandscapeState()
    private var landscapeInfo: LandscapeInfo? = null

    override fun doInit() {
        Logger.logWarning("OpenLandscapeTask", "opening ${uri} ...")
        val locationId = uri.toString()
        val info = LandscapeInfoCollection.getOrNull(locationId) ?: LandscapeInfo(locationId)
        landscapeInfo = info
        // The entry is put only when none exists, so an existing LandscapeInfo is never replaced.
        if (LandscapeInfoCollection.getOrNull(locationId) == null) {
            LandscapeInfoCollection.put(info)
        }
        loadState.landscapeInfo = info
        if (!info.hasManifest) {
            val task =
                LandscapeManifestDiskLoadTask(locationId)
            task.onFinishSignal.add { this.onManifestLoaded(task, info, it) }
            add(task)
            return
        }

        updateLoadState()
    }

    /**
     * isOpened stays true only when the info has a manifest; without one it is reset to false and
     * isPending keeps its value.
     */
    private fun updateLoadState() {
        val state = loadState
        state.isOpened = true
        val info = landscapeInfo
        if (info != null && info.hasManifest) {
            state.isPending = false
            state.isContentUri = uri.scheme == "content"
        } else {
            state.isOpened = false
        }
    }

    private fun onManifestLoaded(task: LandscapeManifestDiskLoadTask, info: LandscapeInfo, e: TaskEvent) {
        val manifest = task.result
        // A null result leaves the info without a manifest, so updateLoadState marks the landscape
        // as not opened.
        if (manifest != null) {
            info.setManifest(manifest)
        }
        updateLoadState()
    }
}
