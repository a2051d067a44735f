package x8

import android.app.Activity

/**
 * The activity an alarm opens the app with; the host sets it.
 */
object AlarmActivityRouter {
    private var mainActivityClass: Class<out Activity>? = null

    @JvmStatic
    fun setMainActivityClass(value: Class<out Activity>) {
        mainActivityClass = value
    }
}
