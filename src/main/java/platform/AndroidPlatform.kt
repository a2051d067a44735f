package platform

import android.content.Context
import app.core.AppContext

/**
 * The Android platform the app runs on.
 */
object AndroidPlatform {
    @JvmStatic
    fun getInstance(): AndroidPlatform = this

    fun getContext(): Context = AppContext.getContext()
}
