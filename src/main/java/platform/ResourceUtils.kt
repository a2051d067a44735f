/*
 * Turns a dimension resource back into dp: 48 px at density 2 gives 24.
 */
package platform

import android.content.res.Resources
import kotlin.math.roundToInt

object ResourceUtils {
    /** A dimension resource in dp. */
    fun getDimensionDp(resources: Resources, id: Int): Int =
        (resources.getDimension(id) / resources.displayMetrics.density).roundToInt()
}
