package platform

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.core.AppContext
import app.core.DebugFlags
import rs.core.thread.ThreadController
import java.util.Locale

/**
 * The device the app runs on: a debug build, a test lab device, a TV or a watch, the region its
 * locale names ("russia" for Russia, else the country code in lower case), and whether the app's
 * native code and resources loaded.
 */
object Platform {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun get(): Platform = this

    /**
     * A handler on the main looper.
     */
    fun handler(): Handler = mainHandler

    fun mainThread(): ThreadController = AppContext.mainThreadController

    val isDebug: Boolean get() = DebugFlags.isDebug

    /** Firebase Test Lab devices say so in the system settings. */
    val isTestDevice: Boolean
        get() = Settings.System.getString(AppContext.getContext().contentResolver, "firebase.test.lab") == "true"

    val isTv: Boolean get() = uiModeType() == Configuration.UI_MODE_TYPE_TELEVISION

    val isWearable: Boolean get() = uiModeType() == Configuration.UI_MODE_TYPE_WATCH

    val regionId: String
        get() {
            val country = Locale.getDefault().country
            return if (country == "RU") "russia" else country.lowercase(Locale.ROOT)
        }

    fun regionId(): String = regionId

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

    private fun uiModeType(): Int =
        AppContext.getContext().resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
}
