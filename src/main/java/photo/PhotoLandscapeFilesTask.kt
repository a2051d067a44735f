package photo

import app.core.AppContext
import app.json.JsonHelper
import app.locale.ErrorMessages
import kotlinx.serialization.json.JsonObject
import net.HttpTasks
import okhttp3.Request
import rs.core.RsError
import rs.core.task.ExecutableTask
import store.LandscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Gets a photo landscape's files into its folder ([dirPath]) and reads its manifest: a landscape of
 * the landscape server is downloaded (its ".yla", a zip of the manifest and the photo) unless the
 * folder has it already and no reload is pending; a landscape of the device is read where it is.
 */
class PhotoLandscapeFilesTask(private val info: LandscapeInfo, val dirPath: String) : ExecutableTask(AppContext.getExecutor()) {
    var manifest: LandscapeManifest? = null
        private set

    init {
        name = "PhotoLandscapeFilesTask, " + info.id
    }

    override fun doRun() {
        val dir = File(dirPath)
        val manifestFile = File(dir, LandscapeStorage.MANIFEST_FILE)
        try {
            if (LandscapeInfo.isRemote(info.id) && (!manifestFile.isFile || info.isReloadPending)) {
                download(dir)
            }
            if (manifestFile.isFile) {
                val manifest = LandscapeManifest()
                manifest.readJson(JsonHelper.parse(manifestFile.readText()) as JsonObject)
                this.manifest = manifest
            }
            if (!File(dir, LandscapeStorage.PHOTO_FILE).isFile) {
                errorFinish(RsError("landscapeLoad", ErrorMessages.getString("Landscape not found"), "no photo, id=" + info.id))
            }
        } catch (e: IOException) {
            errorFinish(RsError("loadError", ErrorMessages.getString("Network error"), "id=" + info.id + ", " + e.message))
        }
    }

    private fun download(dir: File) {
        val url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.getShortId(info.id))
        HttpTasks.prepare().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code + ", url=$url")
            dir.mkdirs()
            ZipInputStream(checkNotNull(response.body).byteStream()).use { zip ->
                try {
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        val file = File(dir, File(entry.name).name)
                        file.outputStream().use { zip.copyTo(it) }
                    }
                } catch (e: IOException) {
                    File(dir, LandscapeStorage.MANIFEST_FILE).delete()
                    throw e
                }
            }
        }
    }
}
