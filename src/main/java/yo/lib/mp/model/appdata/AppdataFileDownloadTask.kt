package yo.lib.mp.model.appdata

import app.core.AppContext
import download.FileDownloadTask
import java.io.File
import rs.core.file.FileHandle

/**
 * Downloads the app data file [path] (relative to the app data server's root) into the app's
 * appdata folder, keeping a copy younger than [maxAgeMs].
 */
class AppdataFileDownloadTask(val path: String, maxAgeMs: Long) : FileDownloadTask(
    AppdataServer.getSERVER_URL() + "/" + path,
    File(AppContext.getContext().filesDir, AppdataServer.LOCAL_DIR_NAME + "/" + path),
    maxAgeMs
) {
    fun getResultFile(): FileHandle = getResult()
}
