package app.storage

/**
 * Receives the grant results of a runtime permission request, in the order the permissions were asked.
 */
fun interface PermissionResultCallback {
    fun onResult(grantResults: IntArray)
}
