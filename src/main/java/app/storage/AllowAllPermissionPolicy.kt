/*
 * Reports every permission as granted and none as denied, and supplies an
 * AllowAllPermissionHandler for requests.
 */
package app.storage

/**
 * Permission policy that grants every permission.
 */
class AllowAllPermissionPolicy : PermissionPolicy() {
    override fun isGranted(permission: Permission): Boolean = true

    override fun isDenied(permission: Permission): Boolean = false

    /**
     * Each call returns a new handler instance.
     */
    override fun createHandler(): PermissionHandler = AllowAllPermissionHandler()
}
