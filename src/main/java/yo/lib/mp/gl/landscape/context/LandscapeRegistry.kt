package yo.lib.mp.gl.landscape.context

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The native landscapes this build can create (the village, in both its ids, and the ocean).
 */
object LandscapeRegistry {
    private val ids = setOf(
        NativeLandscapeIds.ID_LANDSCAPE_VILLAGE,
        NativeLandscapeIds.ID_LANDSCAPE_CLASSIC,
        NativeLandscapeIds.ID_LANDSCAPE_OCEAN
    )

    fun find(id: String): LandscapeInfo? = if (id in ids) LandscapeInfoCollection.getOrNull(id) else null
}
