/*
 * Turns a map into a Bundle, each entry as a key-value pair.
 */
package androidui

import android.os.Bundle
import androidx.core.os.bundleOf

object BundleUtil {
    @JvmStatic
    fun toBundle(map: Map<String, Any?>): Bundle = bundleOf(*map.toList().toTypedArray())
}
