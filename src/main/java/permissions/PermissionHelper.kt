/*
 * Keeps one callback per request code and asks through the activity. On a result it removes that
 * code's callback and calls it once, so a repeated result is ignored. isOwnRequest lets the host
 * route results here.
 */
package permissions

import android.app.Activity
import androidx.core.app.ActivityCompat

/**
 * Asks the activity's permissions and hands each answer to the callback of its request.
 */
class PermissionHelper(activity: Activity?) {
    var activity = activity
        private set
    private val callbacks = HashMap<Int, (Boolean) -> Unit>()

    fun isOwnRequest(requestCode: Int): Boolean = callbacks.containsKey(requestCode)

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: (Boolean) -> Unit) {
        callbacks[requestCode] = callback
        // After dispose the activity is null and this throws.
        ActivityCompat.requestPermissions(checkNotNull(activity), permissions, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        val callback = callbacks.remove(requestCode) ?: return
        // An empty grantResults counts as denied, as does any single denial.
        callback(grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED })
    }

    fun dispose() {
        callbacks.clear()
        activity = null
    }
}
