/*
 * Masks uiMode to its night bits, so other uiMode flags never change the result.
 */
package g6

import android.content.res.Configuration

object ConfigurationUtil {
    @JvmStatic
    fun isNightMode(config: Configuration): Boolean =
        (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
