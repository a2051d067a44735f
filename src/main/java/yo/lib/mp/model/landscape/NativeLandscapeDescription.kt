/*
 * Builds a sealed LandscapeInfo from a native landscape's manifest JSON, with pan-down turned off
 * and a local asset path derived from its id.
 */
package yo.lib.mp.model.landscape

import app.json.JsonHelper
import jsonutil.JsonObjects

/**
 * Description of an available native landscape.
 */
class NativeLandscapeDescription(var manifestJsonText: String) {
    fun createInfo(): LandscapeInfo {
        val json = JsonObjects.toObject(JsonHelper.parse(manifestJsonText))
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.isPanDownAllowed = false
        manifest.seal()
        val id = JsonHelper.getString(json, "id") as String
        val info = LandscapeInfo(id)
        info.manifest = manifest
        // Legacy ids map first: com.yowindow.village2 becomes com.yowindow.village, and dropping
        // the 13-character prefix gives landscape/village.
        var folderName = NativeLandscapeIds.oldIdToNewId(id)
        if (id.indexOf("com.yowindow.") != -1) {
            folderName = folderName.substring(13)
        }
        info.localPath = "landscape/$folderName"
        return info
    }

    companion object {
        private const val ASSETS_PATH = "landscape"
    }
}
