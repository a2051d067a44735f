package rs.lib.mp.pixi

/**
 * The screen density classes, lowest first, by the names TextureDensity gives them.
 */
object ScreenDpi {
    fun idNames(): Array<String> = arrayOf("mdpi", "hdpi", "xhdpi", "xxhdpi")
}
