package app.tasks

import android.os.Build
import me.DocumentAccess
import xb.AndroidFileSystem
import yo.lib.mp.model.storage.LandscapeStorageAccess

/**
 * The storage the host sets up at start: the app's file system and the document access.
 */
object StorageHost {
    lateinit var fileSystem: AndroidFileSystem
    lateinit var documentAccess: DocumentAccess
    val storages = ArrayList<LandscapeStorageAccess>()

    @JvmStatic
    fun registerStorage(storage: LandscapeStorageAccess) {
        if (!storages.contains(storage)) storages.add(storage)
    }

    /**
     * Android 10 (API 29) and later give apps scoped storage.
     */
    @JvmStatic
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
