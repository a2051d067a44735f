package util

import android.content.Context
import android.os.PowerManager

object Assertions {
    /**
     * Firebase token failures are not reported when set.
     */
    @JvmField
    var suppressFirebaseErrors = false

    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return power.isInteractive
    }

    @JvmStatic
    fun suppressFirebaseErrors(): Boolean = suppressFirebaseErrors
}
