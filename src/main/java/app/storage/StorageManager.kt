package app.storage

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

/**
 * Holds the landscape storage access, the storage backend and the permission policy.
 */
object StorageManager {
    /**
     * Must be assigned before first read, or access throws UninitializedPropertyAccessException.
     */
    lateinit var storageAccess: LandscapeStorageAccess

    var storageAdapter: StorageBackend = DefaultStorageBackend()
    var permissionPolicy: PermissionPolicy = AllowAllPermissionPolicy()

    @JvmStatic
    fun isSafAvailable(): Boolean =
        YoStorage.isSafAvailable()
}
