package ec

import rs.lib.mp.pixi.UiDpi

/**
 * Where the UI atlas of a density class ([UiDpi] id) lies, and the density it is drawn for.
 */
object UiAtlasAssets {
    fun getPathFor(dpiId: String): String = "assets://ui/${dpiId}_ui"

    fun getDescriptorFor(dpiId: String): Int = UiDpi.getIds().indexOf(dpiId)
}
