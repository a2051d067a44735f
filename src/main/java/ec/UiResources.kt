package ec

import rs.lib.mp.pixi.UiAtlas
import stage.StageResourceManager

/**
 * The UI resources of a GL host without a window (the wallpaper): its loaded UI atlas and the
 * preloader of the shared stage resources.
 */
class UiResources private constructor() {
    var atlasData: UiAtlas? = null
        private set
    private val preloader = StageResourceManager()

    fun setAtlasData(value: UiAtlas?) {
        atlasData = value
    }

    fun getPreloader(): StageResourceManager = preloader

    companion object {
        private val instance = UiResources()

        @JvmStatic
        fun get(): UiResources = instance
    }
}
