package app.storage

/**
 * A runtime permission, by its Android name.
 */
class Permission(val name: String)

/**
 * Decides which runtime permissions the app holds.
 */
abstract class PermissionPolicy {
    abstract fun isGranted(permission: Permission): Boolean

    abstract fun isDenied(permission: Permission): Boolean

    abstract fun createHandler(): PermissionHandler
}

/**
 * Asks the user for the permissions its policy does not hold.
 */
abstract class PermissionHandler

/**
 * The handler of a policy that holds every permission: it never has to ask.
 */
class AllowAllPermissionHandler : PermissionHandler()

/**
 * Where the app keeps its files.
 */
interface StorageBackend

/**
 * The app's own files folder.
 */
class DefaultStorageBackend : StorageBackend
