package permission

/**
 * MainFragment's name for the one permission-result callback.
 */
typealias PermissionCallback = app.storage.PermissionResultCallback
