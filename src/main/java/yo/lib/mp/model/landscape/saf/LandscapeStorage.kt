/*
 * Looks up the folder whose persisted read and write permission the app holds, and counts storage
 * as set up while one exists; forgetting releases that permission and announces the folder's uri.
 */
package yo.lib.mp.model.landscape.saf

import android.content.Intent
import android.net.Uri
import app.core.AppContext
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.storage.LandscapeStorageAccess

/**
 * The landscape folder kept through the Storage Access Framework: the folder whose tree
 * permission the app holds.
 */
class LandscapeStorage : LandscapeStorageAccess {
    fun findFolder(): Uri? {
        val permissions = AppContext.getContext().contentResolver.persistedUriPermissions
        // The first persisted grant with both read and write wins; a read-only grant does not
        // count.
        return permissions.firstOrNull { it.isReadPermission && it.isWritePermission }?.uri
    }

    override fun isInitialized(): Boolean = findFolder() != null

    override val isStorageDirAvailable: Boolean
        get() = isInitialized()

    override fun forgetCurrentStorageFolder() {
        val uri = findFolder() ?: return
        AppContext.getContext().contentResolver.releasePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // Reached only after a folder was found and released; with none, nothing is announced.
        LandscapeStorageNotifier.onMajorChange.dispatch(uri)
    }
}
