package permission

import android.os.Build

object StoragePermissions {
    /**
     * From Android 10 (API 29) apps reach shared storage only through folders the user picks.
     */
    @JvmStatic
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= 29
}
