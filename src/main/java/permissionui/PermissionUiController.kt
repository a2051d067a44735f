package permissionui

import android.app.Activity
import androidx.fragment.app.Fragment
import permission.PermissionCallback

/**
 * Asks for runtime permissions from the main screen (its fragment, or the activity itself) and
 * hands each request's grant results to its callback. Request codes are offset so the host can
 * tell its own requests apart.
 */
class PermissionUiController private constructor(
    private val host: () -> Activity,
    private val request: (Array<String>, Int) -> Unit,
) {
    private val callbacks = HashMap<Int, PermissionCallback>()

    @Suppress("DEPRECATION")
    constructor(fragment: Fragment) : this({ fragment.requireActivity() }, { permissions, code -> fragment.requestPermissions(permissions, code) })

    constructor(activity: Activity) : this({ activity }, { permissions, code -> activity.requestPermissions(permissions, code) })

    fun requestPermissions(requestCode: Int, permissions: Array<out String?>, callback: PermissionCallback) {
        val code = REQUEST_BASE + requestCode
        callbacks[code] = callback
        request(permissions.filterNotNull().toTypedArray(), code)
    }

    fun activity() = host()

    fun isOwnRequest(requestCode: Int): Boolean = callbacks.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = callbacks.remove(requestCode) ?: return
        callback.onResult(grantResults)
    }

    fun dispose() {
        callbacks.clear()
    }

    companion object {
        private const val REQUEST_BASE = 100
    }
}
