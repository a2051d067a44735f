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

    /**
     * The JVM runs with assertions on (-ea), as in development and test runs.
     */
    @JvmStatic
    fun areAssertionsEnabled(): Boolean = Assertions::class.java.desiredAssertionStatus()

    @JvmStatic
    fun suppressFirebaseErrors(): Boolean = suppressFirebaseErrors
}
