package yo.lib.mp.model.storage

/**
 * The folder the user picked (Storage Access Framework) to keep their landscapes in.
 */
interface LandscapeStorageAccess {
    /**
     * A folder was picked and the app still holds its permission.
     */
    fun isInitialized(): Boolean

    val isStorageDirAvailable: Boolean

    fun forgetCurrentStorageFolder()
}
