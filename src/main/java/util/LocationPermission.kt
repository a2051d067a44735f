package util

import android.Manifest
import android.content.pm.PackageManager
import app.core.AppContext

/**
 * The runtime permissions the app asks for to learn the device's location.
 */
object LocationPermission {
    fun getPermissions(): Array<String?> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * True when either location permission is held; coarse location alone is enough to locate.
     */
    fun hasPermission(): Boolean {
        val context = AppContext.getContext()
        return getPermissions().any { context.checkSelfPermission(it!!) == PackageManager.PERMISSION_GRANTED }
    }

    fun isGranted(grantResults: IntArray): Boolean =
        grantResults.any { it == PackageManager.PERMISSION_GRANTED }
}
