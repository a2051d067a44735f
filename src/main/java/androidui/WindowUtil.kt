package androidui

import android.content.Context
import android.os.Build

object WindowUtil {
    /**
     * The app draws under the system bars (and takes their insets) from Android 5 (API 21) on.
     */
    @JvmStatic
    fun isEdgeToEdge(context: Context): Boolean = Build.VERSION.SDK_INT >= 21
}
