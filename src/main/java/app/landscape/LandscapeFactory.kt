package app.landscape

import app.effects.OceanLandscape
import app.scene.HomeLandscape
import landscape.LandscapeContent
import landscape.LandscapeLoadTask
import photo.PhotoLandscapeContent
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Creates a landscape by its id: the village ids give the village ([HomeLandscape]), the ocean id
 * the ocean ([OceanLandscape]), with their files in the app's assets under landscape/<short id>
 * (both village ids share landscape/village); a landscape of the landscape server or of the device
 * (file:// or content://) is a photo landscape ([PhotoLandscapeContent]) whose files are in its cache
 * folder or its id's.
 */
object LandscapeFactory {
    /** A task that builds and loads landscape [id] in [context]; its landscape is set once built. */
    fun create(context: LandscapeContext, id: String): LandscapeLoadTask = LandscapeLoadTask(context, id)

    /** A new landscape of [id], or null when [id] is a native landscape the app has no scene for. */
    fun createContent(id: String): LandscapeContent? = when {
        id == NativeLandscapeIds.ID_LANDSCAPE_VILLAGE || id == NativeLandscapeIds.ID_LANDSCAPE_CLASSIC -> HomeLandscape()
        id == NativeLandscapeIds.ID_LANDSCAPE_OCEAN -> OceanLandscape()
        LandscapeInfo.isRemote(id) || LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id) -> PhotoLandscapeContent()
        else -> null
    }

    fun dirPath(id: String): String = when {
        id == NativeLandscapeIds.ID_LANDSCAPE_VILLAGE || id == NativeLandscapeIds.ID_LANDSCAPE_CLASSIC -> "assets://landscape/village"
        LandscapeInfo.isRemote(id) -> LandscapeServer.getCachePath() + "/" + LandscapeServer.getShortId(id)
        LandscapeInfo.isLocal(id) -> id.removePrefix("file://")
        LandscapeInfo.isContentUrl(id) -> id
        else -> "assets://landscape/" + NativeLandscapeIds.findShortId(id)
    }
}
