package deviceutil

import android.app.Activity
import android.net.Uri

object UriPermissions {
    /**
     * Whether the app may read the uri now (opens and closes it).
     */
    @JvmStatic
    fun canRead(activity: Activity, uri: Uri): Boolean = try {
        activity.contentResolver.openInputStream(uri)?.close()
        true
    } catch (e: Exception) {
        false
    }
}
