/*
 * The location permissions, requested together: fine first, then coarse.
 */
package androidutil

import android.Manifest

object Permissions {
    @JvmStatic
    fun location(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
