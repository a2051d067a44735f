package assets

import rs.lib.mp.pixi.UiAtlas

/**
 * The app's UI art: the UI atlas the preload loaded, where the HUD finds its icons by name.
 */
class UiAssets {
    @get:JvmName("uiAtlasValue")
    lateinit var uiAtlas: UiAtlas

    fun getUiAtlas(): UiAtlas = uiAtlas

    /** The UI atlas under the name the panels use (their icons). */
    val uiPack: UiAtlas
        get() = uiAtlas

    companion object {
        @JvmField
        val instance = UiAssets()
    }
}
