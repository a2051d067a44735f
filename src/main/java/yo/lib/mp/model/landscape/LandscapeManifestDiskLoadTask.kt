package yo.lib.mp.model.landscape

import app.core.AppContext
import app.json.JsonHelper
import kotlinx.serialization.json.jsonObject
import photo.LandscapeFiles
import rs.core.RsError
import rs.core.task.ExecutableTask
import java.io.IOException

/**
 * Reads the manifest of the landscape file [landscapeId] (its folder or .yla) off the main thread;
 * [result] is null when it has none.
 */
class LandscapeManifestDiskLoadTask(val landscapeId: String) : ExecutableTask(AppContext.getExecutor()) {
    var result: LandscapeManifest? = null
        private set

    override fun doRun() {
        val bytes = try {
            LandscapeFiles.read(landscapeId, LandscapeFiles.MANIFEST)
        } catch (e: IOException) {
            errorFinish(RsError("landscapeLoad", "Landscape load error", e.message))
            return
        }
        if (bytes == null) {
            errorFinish(RsError("landscapeLoad", "Landscape load error", "no manifest, id=$landscapeId"))
            return
        }
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parse(bytes.decodeToString()).jsonObject)
        result = manifest
    }
}
