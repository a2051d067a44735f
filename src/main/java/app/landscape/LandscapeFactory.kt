package app.landscape

import app.effects.OceanLandscape
import app.scene.HomeLandscape
import landscape.LandscapeContent
import landscape.LandscapeLoadTask
import yo.lib.mp.gl.landscape.context.LandscapeContext
import photo.PhotoLandscapeContent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Creates a native landscape by its id: the village ids give the village ([HomeLandscape]), the
 * ocean id the ocean ([OceanLandscape]), a landscape file's (file:// or content://) a photo landscape
 * ([PhotoLandscapeContent]); a native one's files are the app's assets under landscape/<short id>
 * (both village ids share landscape/village), a photo one's its id's.
 */
object LandscapeFactory {
    /** A task that builds and loads landscape [id] in [context]; its landscape is set once built. */
    fun create(context: LandscapeContext, id: String): LandscapeLoadTask = LandscapeLoadTask(context, id)

    /** A new landscape of [id], or null when the app has no landscape of that id. */
    fun createContent(id: String): LandscapeContent? = when (id) {
        NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, NativeLandscapeIds.ID_LANDSCAPE_CLASSIC -> HomeLandscape()
        NativeLandscapeIds.ID_LANDSCAPE_OCEAN -> OceanLandscape()
        else -> if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) PhotoLandscapeContent() else null
    }

    fun dirPath(id: String): String = when (id) {
        NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, NativeLandscapeIds.ID_LANDSCAPE_CLASSIC -> "assets://landscape/village"
        else -> if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) id else "assets://landscape/" + NativeLandscapeIds.findShortId(id)
    }
}
