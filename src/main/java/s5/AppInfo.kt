package s5

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import app.core.AppContext

object AppInfo {
    /**
     * Whether the host follows screen on/off broadcasts.
     */
    @JvmField
    var trackScreenState = true

    /**
     * The installed package's version code, or -1 when the package manager does not know it.
     */
    @JvmStatic
    fun getVersionCode(): Long {
        val context = AppContext.getContext()
        return try {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }
    }
}
