package rs.lib.mp.pixi

import app.core.AppContext
import android.util.DisplayMetrics

/**
 * The density class of the screen ("mdpi" ... "xxhdpi") that picks which UI art is loaded.
 */
object TextureDensity {
    fun current(): String {
        val dpi = AppContext.getContext().resources.displayMetrics.densityDpi
        return when {
            dpi <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            dpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
            dpi <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            else -> "xxhdpi"
        }
    }
}
