package assets

import rs.lib.mp.pixi.UiAtlas

/**
 * The app's UI art: the UI atlas the preload loaded, where the HUD finds its icons by name.
 */
class UiAssets {
    @get:JvmName("uiAtlasValue")
    lateinit var uiAtlas: UiAtlas

    fun getUiAtlas(): UiAtlas = uiAtlas

    /** The loaded atlas, from a host without a window (the wallpaper). */
    fun setAtlasData(atlas: UiAtlas) {
        uiAtlas = atlas
    }

    private val preloader = stage.StageResourceManager()

    /** What loads the shared stage resources. */
    fun getPreloader(): stage.StageResourceManager = preloader

    /** The UI atlas under the name the panels use (their icons). */
    val uiPack: UiAtlas
        get() = uiAtlas

    companion object {
        @JvmField
        val instance = UiAssets()

        @JvmStatic
        fun get(): UiAssets = instance
    }
}
