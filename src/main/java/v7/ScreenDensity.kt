package v7

import rs.lib.mp.pixi.TextureDensity
import rs.lib.mp.pixi.UiDpi

/**
 * The index of the screen's density class in [UiDpi.getIds].
 */
object ScreenDensity {
    fun getDpiIndex(): Int = UiDpi.getIds().indexOf(TextureDensity.current())
}
