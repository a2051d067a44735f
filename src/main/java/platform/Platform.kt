package platform

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import app.core.AppContext
import app.core.DebugFlags

/**
 * What the app knows about the platform it runs on: the build kind, the device kind, and whether
 * its native code and resources loaded.
 */
object Platform {
    val isDebug: Boolean
        get() = DebugFlags.isDebug

    /**
     * A device of Firebase Test Lab (it sets the system setting "firebase.test.lab").
     */
    val isTestDevice: Boolean
        get() = android.provider.Settings.System.getString(AppContext.getContext().contentResolver, "firebase.test.lab") == "true"

    val isTv: Boolean
        get() {
            val manager = AppContext.getContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }

    val isWearable: Boolean
        get() = AppContext.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)

    /**
     * Set when the app's native libraries failed to load.
     */
    @JvmField
    var nativeLoadFailed = false

    /**
     * The first app resource found missing at start, or null.
     */
    val missingResource: String?
        get() = AppContext.resourceLoadError
}
