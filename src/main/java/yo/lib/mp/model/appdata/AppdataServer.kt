package yo.lib.mp.model.appdata

import app.core.LocationIdResolver
import yo.lib.mp.model.landscape.NativeLandscapeIds

object AppdataServer {

    const val LOCAL_DIR_NAME = "appdata"
    const val LANDSCAPE_DIR_NAME = "landscape"
    const val LOCAL_LANDSCAPE_ROOT_PATH = "appdata/landscape"

    const val FLAG_256_PATH = "flag/256"

    const val WATER_DIR_NAME = "water"
    const val WATER_ANIMATION_NAME = "anim"
    const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"
    const val WATER_NORMAL_NAME = "normal"
    const val WATER_ICE_NAME = "ice"

    /**
     * Returns server root URL without trailing slash.
     */
    fun getSERVER_URL(): String {
        return "http://appdata." + LocationIdResolver.serverDomain();
    }

    /**
     * Returns server landscape root URL without trailing slash.
     */
    fun getLANDSCAPE_ROOT_URL(): String {
        return getSERVER_URL() + "/" + LANDSCAPE_DIR_NAME
    }

    /**
     * Maps an old landscape id to its new id and returns the short form of it.
     */
    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String): String {
        val newId = NativeLandscapeIds.oldIdToNewId(landscapeId)
        return NativeLandscapeIds.findShortId(newId);
    }

    @JvmStatic
    fun buildRelativePathForLandscapeResource(resourcePath: String): String {
        return LANDSCAPE_DIR_NAME + "/" + resourcePath;
    }
}
