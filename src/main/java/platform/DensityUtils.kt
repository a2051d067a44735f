/*
 * Converts dp to pixels and back with the display density, the Int forms rounding to nearest: at
 * density 2.5, 10 dp is 25 px.
 */
package platform

import android.content.Context
import kotlin.math.roundToInt

object DensityUtils {
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    fun dpToPxInt(context: Context, dp: Int): Int = dpToPx(context, dp)

    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()
}
