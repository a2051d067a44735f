package permissionui

import androidx.fragment.app.Fragment
import permission.PermissionCallback

/**
 * Asks for runtime permissions from the main screen and hands each request's grant results to
 * its callback. Request codes are offset so the fragment can tell its own requests apart.
 */
class PermissionUiController(private val fragment: Fragment) {
    private val callbacks = HashMap<Int, PermissionCallback>()

    @Suppress("DEPRECATION")
    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        val code = REQUEST_BASE + requestCode
        callbacks[code] = callback
        fragment.requestPermissions(permissions, code)
    }

    fun activity() = fragment.requireActivity()

    fun isOwnRequest(requestCode: Int): Boolean = callbacks.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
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
