package permission

/**
 * Gets the grant results of a runtime permission request.
 */
interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
