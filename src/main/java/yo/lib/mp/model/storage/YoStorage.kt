package yo.lib.mp.model.storage

import android.os.Build

/**
 * The app's storages; the host sets the landscape storage at start.
 */
object YoStorage {
    lateinit var landscapeStorage: LandscapeStorageAccess
        private set

    @JvmStatic
    fun setLandscapeStorageAccess(access: LandscapeStorageAccess) {
        landscapeStorage = access
    }

    /**
     * The Storage Access Framework's folder picker came with Android 5 (API 21).
     */
    @JvmStatic
    fun isSafAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
