package share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import photo.LandscapeFiles
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Shares a landscape's own file (a local file or a content URL) with other apps.
 */
object LandscapeShareUtil {
    /**
     * A content URL is shared as it is; a local file through the app's FileProvider ([authority]),
     * a landscape's folder as a .yla made from it (a zip of its files, as a saved .yla is).
     */
    fun getLandscapeFileUri(context: Context, landscapeInfo: LandscapeInfo, authority: String): Uri {
        val landscapeId = checkNotNull(landscapeInfo.id)
        val uri = Uri.parse(landscapeId)
        if (uri.scheme == "content") {
            return uri
        }
        val file = File(uri.path ?: landscapeId)
        return FileProvider.getUriForFile(context, authority, if (file.isDirectory) zip(context, file) else file)
    }

    private fun zip(context: Context, folder: File): File {
        val file = File(context.cacheDir, folder.name + ".yla")
        ZipOutputStream(file.outputStream()).use { zip ->
            for (name in listOf(LandscapeFiles.MANIFEST, LandscapeFiles.PHOTO, LandscapeFiles.MASK)) {
                val entry = File(folder, name).takeIf { it.isFile } ?: continue
                zip.putNextEntry(ZipEntry(name))
                zip.write(entry.readBytes())
            }
        }
        return file
    }

    fun createIntent(fileUri: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(intent, null)
    }
}
