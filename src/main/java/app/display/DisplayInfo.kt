package app.display

import rs.lib.mp.pixi.ScreenDpi
import rs.lib.mp.pixi.TextureDensity

/**
 * The screen's density class as an index into ScreenDpi.idNames().
 */
object DisplayInfo {
    fun dpiIndex(): Int = ScreenDpi.idNames().indexOf(TextureDensity.current())
}
