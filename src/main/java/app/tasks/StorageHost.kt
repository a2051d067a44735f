package app.tasks

import android.os.Build
import me.DocumentAccess
import xb.AndroidFileSystem

/**
 * The storage the host sets up at start: the app's file system and the document access.
 */
object StorageHost {
    lateinit var fileSystem: AndroidFileSystem
    lateinit var documentAccess: DocumentAccess

    /**
     * Android 10 (API 29) and later give apps scoped storage.
     */
    @JvmStatic
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
