package rs.core.file

import app.core.AppContext

/**
 * The app's folders on disk.
 */
object AppDirs {
    /** The app's private files folder; the app's own data lives under it. */
    @JvmStatic
    fun getRootPath(): String = AppContext.getContext().filesDir.path

    /** The app's cache folder: files the system may delete. */
    @JvmStatic
    fun getCachePath(): String = AppContext.getContext().cacheDir.path

    /**
     * The object itself, for the callers that ask for the instance.
     */
    val instance: AppDirs
        get() = this

    fun cacheDir(): String = getCachePath()

    /** The app's private files folder. */
    fun getInternalDir(): String = getRootPath()

    /** The folder of the app's own data (the user's landscapes). */
    fun getAppDataDir(): String = getRootPath()

    /** The shared storage's root, where older versions kept the user's landscapes. */
    @Suppress("DEPRECATION")
    fun getRootDir(): String = android.os.Environment.getExternalStorageDirectory().path

    /** The app's folder on external storage; null when there is none. */
    fun getExternalDirOrNull(): String? = AppContext.getContext().getExternalFilesDir(null)?.path
}
