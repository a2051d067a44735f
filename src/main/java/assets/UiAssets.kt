package assets

import rs.lib.mp.pixi.UiAtlas

/**
 * The app's UI art: the UI atlas the preload loaded, where the HUD finds its icons by name.
 */
class UiAssets {
    lateinit var uiAtlas: UiAtlas

    companion object {
        @JvmField
        val instance = UiAssets()
    }
}
