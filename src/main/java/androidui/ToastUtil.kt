/*
 * Maps the app's toast duration to Android's: LONG stays long, and anything else is short.
 */
package androidui

import android.widget.Toast
import locationsearch.ToastMessage

object ToastUtil {
    @JvmStatic
    fun toAndroidDuration(duration: ToastMessage.Duration): Int =
        if (duration == ToastMessage.Duration.LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
