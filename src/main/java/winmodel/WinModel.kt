package winmodel

import app.preload.AppWindow
import app.preload.MainMomentHolder

/**
 * The window's model as its HUD panels see it: the scene's location ([locationModel]) and the
 * window's [state] (0 preloading, 1 showing its landscape, 2 disposed).
 */
class WinModel(private val window: AppWindow) {
    val locationModel: MainMomentHolder
        get() = window.sceneState

    val state: Int
        get() = when {
            window.getDisposed() -> 2
            window.getPreloadComplete() -> 1
            else -> 0
        }
}
