package app.weather

import yo.lib.mp.model.landscape.NativeLandscapeIds

/** Names a landscape's icon in the UI atlas. */
object SceneController {
    /** A native landscape's icon is its short id ("ocean"); any other landscape's is "default". */
    @JvmStatic
    fun getIconName(landscapeId: String): String =
        if (NativeLandscapeIds.isNative(landscapeId)) NativeLandscapeIds.findShortId(landscapeId) else "default"
}
