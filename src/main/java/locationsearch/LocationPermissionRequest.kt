package locationsearch

/**
 * The location search asks its host for the location permission; the grant results come back
 * through onResult.
 */
class LocationPermissionRequest(private val callback: (IntArray) -> Unit) {
    fun onResult(grantResults: IntArray) {
        callback(grantResults)
    }
}
